/*
 * A road-work zone ahead, with its segment, its confidence and a finite, non-negative distance in
 * meters.
 */
package com.valdario.nextlimit.core.model

data class UpcomingRoadWork(
    val roadWork: RoadWorkZone,
    val distanceMeters: Double,
    val segmentId: String,
    val confidence: ProviderConfidence,
) {
    init {
        require(distanceMeters.isFinite() && distanceMeters >= 0.0)
    }
}
