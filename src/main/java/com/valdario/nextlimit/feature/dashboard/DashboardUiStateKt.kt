/*
 * Builds a DashboardUiState from the drive session state, the latest speed limit snapshot, the car
 * connection, the permission and the preferences. A shared status derived from the session state
 * becomes the audio status and is the fallback for position and map. Map status follows the
 * snapshot's provider health only while a session is ACTIVE or DEGRADED. Position status checks
 * for a missing precise-location permission first, then for a missing road position during a
 * session. lastError and lastErrorSequence keep their defaults here.
 */
@file:JvmName("DashboardUiStateKt")

package com.valdario.nextlimit.feature.dashboard

import com.valdario.nextlimit.core.model.CarConnectionState
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.UserPreferences
import kotlin.math.roundToInt

fun dashboardUiState(
    sessionState: DriveSessionState,
    snapshot: SpeedLimitSnapshot?,
    carConnectionState: CarConnectionState = CarConnectionState.DISCONNECTED,
    hasPreciseLocationPermission: Boolean = true,
    preferences: UserPreferences = UserPreferences(),
): DashboardUiState {
    val sharedStatus = sessionState.sharedSystemStatus
    val mapStatus = when (sessionState) {
        // While a session runs, the map light tracks provider health. A null snapshot therefore
        // shows WARNING even when the session is ACTIVE.
        DriveSessionState.ACTIVE, DriveSessionState.DEGRADED -> snapshot?.providerHealth.toDashboardStatus()
        DriveSessionState.IDLE,
        DriveSessionState.ERROR,
        DriveSessionState.STARTING,
        DriveSessionState.STOPPING -> sharedStatus
    }

    return DashboardUiState(
        sessionState = sessionState,
        carConnectionState = carConnectionState,
        hasPreciseLocationPermission = hasPreciseLocationPermission,
        extraDimEnabled = preferences.extraDimEnabled,
        showCurrentRoad = preferences.showCurrentRoad,
        positionStatus = when {
            !hasPreciseLocationPermission -> DashboardSystemStatus.ERROR
            // Example: an ACTIVE session whose snapshot lacks a road position gives WARNING,
            // although the shared status is READY.
            sessionState.hasActiveSession && snapshot?.roadPosition == null -> DashboardSystemStatus.WARNING
            else -> sharedStatus
        },
        mapStatus = mapStatus,
        audioStatus = sharedStatus,
        currentLimitKph = snapshot?.currentSpeedLimit?.kilometersPerHour,
        upcomingLimitKph = snapshot?.nextChange?.speedLimit?.kilometersPerHour,
        upcomingDistanceMeters = snapshot?.nextChange?.distanceMeters?.roundToInt(),
        roadName = snapshot?.roadPosition?.roadName,
    )
}

val DriveSessionState.hasActiveSession: Boolean
    get() = this == DriveSessionState.ACTIVE || this == DriveSessionState.DEGRADED

private val DriveSessionState.sharedSystemStatus: DashboardSystemStatus
    get() = when (this) {
        DriveSessionState.IDLE,
        DriveSessionState.ACTIVE -> DashboardSystemStatus.READY
        DriveSessionState.DEGRADED -> DashboardSystemStatus.WARNING
        DriveSessionState.STARTING,
        DriveSessionState.STOPPING -> DashboardSystemStatus.INITIALIZING
        DriveSessionState.ERROR -> DashboardSystemStatus.ERROR
    }

/**
 * A missing health value counts the same as DEGRADED, not as READY.
 */
private fun ProviderHealth?.toDashboardStatus(): DashboardSystemStatus = when (this) {
    null,
    ProviderHealth.DEGRADED -> DashboardSystemStatus.WARNING
    ProviderHealth.READY -> DashboardSystemStatus.READY
    ProviderHealth.INITIALIZING -> DashboardSystemStatus.INITIALIZING
    ProviderHealth.UNAVAILABLE -> DashboardSystemStatus.ERROR
}
