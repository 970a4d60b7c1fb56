/*
 * Describes an upcoming speed-limit change at a distance ahead, where speedLimit may be null;
 * construction checks the numeric fields.
 */
package com.valdario.nextlimit.core.model

data class SpeedLimitChange(
    val speedLimit: SpeedLimit?,
    val distanceMeters: Double,
    val confidence: ProviderConfidence,
    val roadPosition: RoadPosition? = null,
    val estimatedSeconds: Long? = null,
    val source: SpeedLimitSource = SpeedLimitSource.UNKNOWN,
) {
    init {
        // Zero is accepted, while NaN, infinities and negative values throw.
        require(distanceMeters.isFinite() && distanceMeters >= 0.0) {
            "distanceMeters must be a finite positive value"
        }
        require(estimatedSeconds == null || estimatedSeconds >= 0L) {
            "estimatedSeconds must be null or positive"
        }
    }
}
