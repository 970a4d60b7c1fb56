/*
 * Snapshot of driving assist output at one instant: vehicle speed, effective limit, upcoming
 * changes, road works, safety zones and position, checked when built.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

data class DrivingAssistState(
    val vehicleSpeedKph: Double?,
    // The effective limit driven right now.
    val currentSpeedLimit: SpeedLimitInfo,
    // True when currentSpeedLimit is a last known limit carried over.
    val currentSpeedLimitIsLastKnown: Boolean = false,
    val upcomingChanges: List<SpeedLimitChangeInfo>,
    val matchedRoad: MatchedRoadSegment?,
    val roadName: String?,
    val confidence: ProviderConfidence,
    val updatedAt: Instant,
    val decelerationAdvice: DecelerationAdvice = DecelerationAdvice.Unknown,
    val upcomingRoadWorks: List<UpcomingRoadWork> = emptyList(),
    val upcomingSafetyZones: List<UpcomingSafetyZone> = emptyList(),
    val vehiclePosition: VehicleLocation? = null,
) {
    /**
     * A null speed means unknown; NaN, infinite or negative speeds throw IllegalArgumentException.
     */
    init {
        require(vehicleSpeedKph == null || (vehicleSpeedKph.isFinite() && vehicleSpeedKph >= 0.0)) {
            "vehicleSpeedKph must be null or finite and non-negative"
        }
    }

    /**
     * Picks the change with the smallest distance whatever the list order; null when the list is
     * empty, and the first of tied entries wins.
     */
    val nextChange: SpeedLimitChangeInfo?
        get() = upcomingChanges.minByOrNull { it.distanceMeters }
}
