/*
 * Holds one road graph edge, with its OSM tag values kept as raw strings and optional precomputed
 * static speed data. The init block runs on every construction, including copy(), so any instance
 * that exists has already passed its checks.
 */
package com.valdario.nextlimit.provider.osm.road

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitSource

/**
 * Immutable graph edge representing an OSM way or an OSM-way split between two road nodes.
 */
data class RoadSegment(
    val rowId: Long,
    val segmentId: String,
    val wayId: Long,
    val fromNodeId: Long,
    val toNodeId: Long,
    val direction: OsmWayDirection,
    val lengthMeters: Double,
    val geometry: List<GeoPoint>,
    val countryCode: String,
    val highway: String,
    val maxspeed: String?,
    val maxspeedForward: String?,
    val maxspeedBackward: String?,
    val oneway: String?,
    val junction: String?,
    val access: String?,
    val motorVehicle: String?,
    val motorcar: String?,
    val surface: String?,
    val lanes: String?,
    val reference: String?,
    val name: String?,
    val zoneMaxspeed: String?,
    val sourceMaxspeed: String?,
    val maxspeedType: String?,
    val staticSpeedLimitKph: Int? = null,
    val staticSpeedSource: SpeedLimitSource? = null,
    val staticSpeedConfidence: ProviderConfidence? = null,
    val hasSpeedControlAtEnd: Boolean = false
) {
    private companion object {
        /**
         * Two points, a start and an end, are the fewest that can trace the segment's path.
         */
        const val MINIMUM_GEOMETRY_POINTS = 2
    }

    /** Rejects malformed segments; the static speed fields must be all set or all null. */
    init {
        require(segmentId.isNotBlank())
        // isFinite stops positive infinity, which would pass the > 0.0 test alone; NaN, zero and
        // negative lengths fail as well.
        require(lengthMeters.isFinite() && lengthMeters > 0.0)
        require(geometry.size >= MINIMUM_GEOMETRY_POINTS)
        require(countryCode.isNotBlank())
        require(highway.isNotBlank())
        // For example, a limit of 50 with a source but a null confidence throws
        // IllegalArgumentException.
        require(
            (staticSpeedLimitKph == null && staticSpeedSource == null && staticSpeedConfidence == null) ||
                (staticSpeedLimitKph != null && staticSpeedSource != null && staticSpeedConfidence != null)
        )
    }
}
