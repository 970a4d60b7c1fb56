package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.provider.osm.road.RoadSegment

class SpeedControlZonePolicy {
    /**
     * Returns null when no zone applies: only segments with speed control at their end, and only
     * in France, get a length.
     */
    fun zoneLengthMeters(segment: RoadSegment): Double? {
        if (!segment.hasSpeedControlAtEnd) return null
        if (segment.countryCode != "FR") return null
        // Length depends on road class, for example 4000 m on a motorway, 300 m on a residential
        // street, otherwise 2000 m.
        return when (segment.highway) {
            "motorway", "trunk", "motorway_link", "trunk_link" -> 4_000.0
            "living_street", "residential", "service" -> 300.0
            else -> 2_000.0
        }
    }
}
