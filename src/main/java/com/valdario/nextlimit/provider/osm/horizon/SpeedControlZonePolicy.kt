/*
 * Decides how long a speed control zone is for a segment with speed control at its end.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.provider.osm.road.RoadSegment

private const val FRANCE_COUNTRY_CODE = "FR"

private const val URBAN_ZONE_LENGTH_METERS = 300.0

private const val ROAD_ZONE_LENGTH_METERS = 2_000.0

private const val MOTORWAY_ZONE_LENGTH_METERS = 4_000.0

class SpeedControlZonePolicy {
    /**
     * Returns null unless hasSpeedControlAtEnd is set and countryCode is FR; otherwise the highway
     * type picks the length, e.g. "residential" gives 300 m, "trunk" 4000 m, and any other value
     * 2000 m.
     */
    fun zoneLengthMeters(segment: RoadSegment): Double? {
        if (!segment.hasSpeedControlAtEnd) return null
        if (segment.countryCode != FRANCE_COUNTRY_CODE) return null
        return when (segment.highway) {
            "motorway", "trunk", "motorway_link", "trunk_link" -> MOTORWAY_ZONE_LENGTH_METERS
            "living_street", "residential", "service" -> URBAN_ZONE_LENGTH_METERS
            else -> ROAD_ZONE_LENGTH_METERS
        }
    }
}
