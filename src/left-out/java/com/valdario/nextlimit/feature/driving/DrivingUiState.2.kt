/*
 * Holds one immutable snapshot of everything the driving screen shows: session state, current and
 * upcoming speed limits, warnings, location and provider status, display preferences and the last
 * error. Every field has a default, so a bare constructor gives an idle state with no limits or
 * readings, and updated states come from the data class copy().
 */
package com.valdario.nextlimit.feature.driving

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DecelerationAdvice
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitSource
import java.time.Instant

/**
 * Nullable numbers such as currentLimitKph or vehicleSpeedKph mean not yet known, not zero.
 * Because lastErrorSequence takes part in data class equality, two states holding an equal
 * lastError still differ when their sequences differ. For allowsSecondaryInteractions, 4.8 and 5.0
 * give true, while 5.1 and null give false.
 */
data class DrivingUiState(
    val sessionState: DriveSessionState = DriveSessionState.IDLE,
    val currentLimitKph: Int? = null,
    val upcomingLimitKph: Int? = null,
    val upcomingDistanceMeters: Int? = null,
    val upcomingEstimatedSeconds: Long? = null,
    val followingChanges: List<UpcomingLimitUiState> = emptyList(),
    val currentLimitSource: SpeedLimitSource = SpeedLimitSource.UNKNOWN,
    val currentLimitIsEstimated: Boolean = false,
    val currentLimitIsLastKnown: Boolean = false,
    val decelerationAdvice: DecelerationAdvice = DecelerationAdvice.Unknown,
    val upcomingRoadWork: UpcomingRoadWorkUiState? = null,
    val safetyZoneDistanceMeters: Int? = null,
    val communityReportStatus: CommunityReportUiStatus = CommunityReportUiStatus.IDLE,
    val roadName: String? = null,
    val locationQuality: LocationQuality = LocationQuality.UNAVAILABLE,
    val providerHealth: ProviderHealth = ProviderHealth.INITIALIZING,
    val isMuted: Boolean = false,
    val lastAnnouncement: Announcement? = null,
    val lastUpdateTime: Instant? = null,
    val vehicleSpeedKph: Double? = null,
    val extraDimEnabled: Boolean = false,
    val keepDrivingScreenOn: Boolean = false,
    val showCurrentRoad: Boolean = true,
    val hapticOnCriticalError: Boolean = true,
    val lastError: DomainError? = null,
    val lastErrorSequence: Long = 0L,
) {
    // Only true when a known speed is at most 5 km/h; unknown speed counts as moving.
    val allowsSecondaryInteractions: Boolean
        get() = vehicleSpeedKph != null && vehicleSpeedKph <= 5.0
}
