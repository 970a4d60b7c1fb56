package com.valdario.nextlimit.provider.osm.road

/**
 * A WGS84 position in decimal degrees, for example (48.8566, 2.3522).
 */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
)
