/*
 * Holds one road segment weighed during matching, with its projection, direction score and overall
 * score, and converts itself into core diagnostics.
 */
package com.valdario.nextlimit.provider.osm.matching

import com.valdario.nextlimit.core.model.MapMatchCandidateDiagnostics
import com.valdario.nextlimit.provider.osm.geometry.RoadProjection
import com.valdario.nextlimit.provider.osm.road.RoadSegment

internal data class ScoredCandidate(
    val segment: RoadSegment,
    val projection: RoadProjection,
    val directionScore: Double,
    val score: Double,
) {
    /**
     * Copies the segment id, road distance and both scores; directionScore is reported as
     * directionMatch.
     */
    fun toDiagnostics(): MapMatchCandidateDiagnostics =
        MapMatchCandidateDiagnostics(
            segmentId = segment.segmentId,
            distanceFromRoadMeters = projection.distanceFromRoadMeters,
            directionMatch = directionScore,
            score = score,
        )
}
