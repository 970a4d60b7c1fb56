/*
 * Models a map-matching outcome as either a matched segment or a failure reason, each carrying
 * per-candidate diagnostics.
 */
package com.valdario.nextlimit.provider.osm.matching

import com.valdario.nextlimit.core.model.MapMatchCandidateDiagnostics
import com.valdario.nextlimit.core.model.MatchedRoadSegment
import com.valdario.nextlimit.provider.osm.road.RoadSegment

sealed interface MapMatchResult {
    val candidates: List<MapMatchCandidateDiagnostics>

    /**
     * Carries the provider-level road segment alongside its core-model match.
     */
    data class Matched(
        val segment: RoadSegment,
        val match: MatchedRoadSegment,
        override val candidates: List<MapMatchCandidateDiagnostics>,
    ) : MapMatchResult

    /**
     * Candidates default to an empty list, so a failure can be built from its reason alone.
     */
    data class Unmatched(
        val reason: MapMatchFailureReason,
        override val candidates: List<MapMatchCandidateDiagnostics> = emptyList(),
    ) : MapMatchResult
}
