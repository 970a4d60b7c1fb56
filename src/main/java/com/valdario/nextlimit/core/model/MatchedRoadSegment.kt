/*
 * The result of matching a position to a road segment, with checked distances, a direction match
 * and optional road details.
 */
package com.valdario.nextlimit.core.model

data class MatchedRoadSegment(
    val segmentId: String,
    val confidence: ProviderConfidence,
    val distanceFromRoadMeters: Double,
    val directionMatch: Double,
    val distanceAlongSegmentMeters: Double,
    val osmWayId: Long? = null,
    val roadName: String? = null,
    val direction: TravelDirection? = null
) {
    init {
        require(distanceFromRoadMeters.isFinite() && distanceFromRoadMeters >= 0.0)
        // directionMatch is a fraction in 0.0..1.0, and NaN or infinite values fail every check.
        require(directionMatch.isFinite() && directionMatch in 0.0..1.0)
        require(distanceAlongSegmentMeters.isFinite() && distanceAlongSegmentMeters >= 0.0)
    }
}
