/*
 * Holds the single immutable value the dashboard renders: session and car state, permission and
 * display preferences, three status levels, speed limit readings and the latest error.
 */
package com.valdario.nextlimit.feature.dashboard

import com.valdario.nextlimit.core.model.CarConnectionState
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState

/**
 * The defaults describe an idle, disconnected dashboard with no readings. The limit, distance and
 * road fields stay null unless a snapshot supplies them.
 */
data class DashboardUiState(
    val sessionState: DriveSessionState = DriveSessionState.IDLE,
    val carConnectionState: CarConnectionState = CarConnectionState.DISCONNECTED,
    val hasPreciseLocationPermission: Boolean = true,
    val extraDimEnabled: Boolean = false,
    val showCurrentRoad: Boolean = true,
    val positionStatus: DashboardSystemStatus = DashboardSystemStatus.READY,
    val mapStatus: DashboardSystemStatus = DashboardSystemStatus.READY,
    val audioStatus: DashboardSystemStatus = DashboardSystemStatus.READY,
    val currentLimitKph: Int? = null,
    val upcomingLimitKph: Int? = null,
    val upcomingDistanceMeters: Int? = null,
    val roadName: String? = null,
    val lastError: DomainError? = null,
    val lastErrorSequence: Long = 0L,
)
