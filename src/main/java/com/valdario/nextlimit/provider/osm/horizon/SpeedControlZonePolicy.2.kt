package com.valdario.nextlimit.provider.osm.horizon

private const val FRANCE_COUNTRY_CODE = "FR"

/**
 * Zone lengths in meters, by road class.
 */
private const val URBAN_ZONE_LENGTH_METERS = 300.0

private const val ROAD_ZONE_LENGTH_METERS = 2_000.0

private const val MOTORWAY_ZONE_LENGTH_METERS = 4_000.0
