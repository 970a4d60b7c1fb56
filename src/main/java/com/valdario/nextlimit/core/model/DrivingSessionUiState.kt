package com.valdario.nextlimit.core.model

import java.time.Instant

/**
 * Complete state of the driving session.
 */
data class DrivingSessionUiState(
    val sessionState: DriveSessionState = DriveSessionState.IDLE,
    val currentLimit: SpeedLimit? = null,
    val currentLimitIsLastKnown: Boolean = false,
    val nextLimit: SpeedLimit? = null,
    val distanceToNextLimit: Double? = null,
    val roadName: String? = null,
    val locationQuality: LocationQuality = LocationQuality.UNAVAILABLE,
    val providerHealth: ProviderHealth = ProviderHealth.INITIALIZING,
    val isMuted: Boolean = false,
    val lastAnnouncement: Announcement? = null,
    val lastUpdateTime: Instant? = null,
    val lastError: DomainError? = null,
    val lastErrorSequence: Long = 0
)
