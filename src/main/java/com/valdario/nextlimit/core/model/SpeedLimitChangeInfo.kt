/*
 * Describes an upcoming speed limit change; construction throws IllegalArgumentException on
 * invalid distance or time.
 */
package com.valdario.nextlimit.core.model

data class SpeedLimitChangeInfo(
    val speedLimit: SpeedLimitInfo,
    val distanceMeters: Double,
    val estimatedSeconds: Long?,
    val segmentId: String,
    val confidence: ProviderConfidence,
) {
    init {
        // Rejects NaN, infinities and negative distances; zero passes.
        require(distanceMeters.isFinite() && distanceMeters >= 0.0)
        // A null estimate passes unchecked.
        require(estimatedSeconds == null || estimatedSeconds >= 0L)
    }
}
