/*
 * Holds one diagnostic snapshot of speed-limit evaluation: where the vehicle was matched, which
 * limits apply now and ahead, how far the horizon analysis reached, and what restrictions and
 * advice resulted. Every field has a default, so a bare instance means no dataset and nothing
 * analyzed.
 */
package com.valdario.nextlimit.core.model

data class SpeedLimitDiagnostics(
    val availability: SpeedLimitAvailability = SpeedLimitAvailability.NO_DATASET,
    val position: VehicleLocation? = null,
    val matchedSegment: MatchedRoadSegment? = null,
    val current: SpeedLimitInfo? = null,
    val next: SpeedLimitChangeInfo? = null,
    val upcoming: List<SpeedLimitChangeInfo> = emptyList(),
    val candidates: List<MapMatchCandidateDiagnostics> = emptyList(),
    val analyzedSegmentIds: List<String> = emptyList(),
    val analyzedSegmentCount: Int = 0,
    val analyzedDistanceMeters: Double = 0.0,
    val configuredHorizonDistanceMeters: Double = 0.0,
    val branchConfidence: ProviderConfidence = ProviderConfidence.NONE,
    val horizonStopReason: String? = null,
    val horizonCacheHit: Boolean = false,
    val activeTemporaryRestrictions: List<TemporarySpeedRestriction> = emptyList(),
    val upcomingRoadWorks: List<UpcomingRoadWork> = emptyList(),
    val decelerationAdvice: DecelerationAdvice = DecelerationAdvice.Unknown,
    val dynamicRegionId: String? = null,
    val dynamicDataVersion: String? = null,
    val reason: String? = null
) {
    /**
     * Only the numeric fields are validated, and any failure throws IllegalArgumentException at
     * construction.
     */
    init {
        require(analyzedSegmentCount >= 0)
        // isFinite rejects NaN and both infinities, so for example NaN or -5.0 meters fails here.
        require(analyzedDistanceMeters.isFinite() && analyzedDistanceMeters >= 0.0)
        require(configuredHorizonDistanceMeters.isFinite() && configuredHorizonDistanceMeters >= 0.0)
    }
}
