package com.valdario.nextlimit.core.model

import java.time.Instant

/**
 * Holds one resolved view of the road ahead at observedAt; only currentSpeedLimit and roadPosition
 * may be null, and the limit fields carry defaults for unresolved values.
 */
data class SpeedLimitSnapshot(
    val currentSpeedLimit: SpeedLimit?,
    // True when the shown limit is the last known value rather than a current reading.
    val currentSpeedLimitIsLastKnown: Boolean = false,
    val upcomingChanges: List<SpeedLimitChange>,
    val upcomingSafetyZones: List<UpcomingSafetyZone> = emptyList(),
    val roadPosition: RoadPosition?,
    val confidence: ProviderConfidence,
    val providerHealth: ProviderHealth,
    val observedAt: Instant,
    // Metadata about the resolved limit.
    val currentSpeedLimitSource: SpeedLimitSource = SpeedLimitSource.UNKNOWN,
    val currentSpeedLimitConfidence: ProviderConfidence = ProviderConfidence.NONE,
    val vehicleSpeedKph: Double? = null,
    val decelerationAdvice: DecelerationAdvice = DecelerationAdvice.Unknown
) {
    /**
     * Picks the change with the smallest distance, so list order does not matter; null when there
     * are no upcoming changes, and ties keep the first listed.
     */
    val nextChange: SpeedLimitChange?
        get() = upcomingChanges.minByOrNull { it.distanceMeters }
}
