/*
 * Copies thirteen RoadSegment properties into a value key for ResolutionCache. As a data class,
 * its equals and hashCode cover every field. Two segments share a cached result only when all
 * those fields match.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.provider.osm.road.OsmWayDirection
import com.valdario.nextlimit.provider.osm.road.RoadSegment

/**
 * segmentId makes entries per segment. The tag fields make a segment whose tags changed miss the
 * cache rather than reuse the old limit.
 */
internal data class ResolutionKey(
    val segmentId: String,
    val countryCode: String,
    val highway: String,
    val direction: OsmWayDirection,
    val maxspeed: String?,
    val maxspeedForward: String?,
    val maxspeedBackward: String?,
    val zoneMaxspeed: String?,
    val sourceMaxspeed: String?,
    val maxspeedType: String?,
    val staticSpeedLimitKph: Int?,
    val staticSpeedSource: SpeedLimitSource?,
    val staticSpeedConfidence: ProviderConfidence?,
) {
    companion object {
        /**
         * A property added to the constructor must also be set here, or it cannot be filled from a
         * segment.
         */
        fun from(segment: RoadSegment) = ResolutionKey(
            segmentId = segment.segmentId,
            countryCode = segment.countryCode,
            highway = segment.highway,
            direction = segment.direction,
            maxspeed = segment.maxspeed,
            maxspeedForward = segment.maxspeedForward,
            maxspeedBackward = segment.maxspeedBackward,
            zoneMaxspeed = segment.zoneMaxspeed,
            sourceMaxspeed = segment.sourceMaxspeed,
            maxspeedType = segment.maxspeedType,
            staticSpeedLimitKph = segment.staticSpeedLimitKph,
            staticSpeedSource = segment.staticSpeedSource,
            staticSpeedConfidence = segment.staticSpeedConfidence,
        )
    }
}
