/*
 * Builds the dashboard screen state by merging drive session state, the latest snapshot,
 * precise-location permission, user preferences and car connection into one value. It then
 * overlays the last error and its sequence number from the driving session source. Permission is
 * only read by calling the permission manager, so it lives in a local flow that changes only when
 * refreshLocationPermission runs. The result is shared as a StateFlow that keeps its upstream
 * flows collected for five seconds after the last subscriber leaves.
 */
package com.valdario.nextlimit.feature.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.CarConnectionMonitor
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.domain.PermissionManager
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.CarConnectionState
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.UserPreferences
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class DashboardViewModel @Inject constructor(
    private val driveSessionRepository: DriveSessionRepository,
    private val permissionManager: PermissionManager,
    userPreferencesRepository: UserPreferencesRepository,
    carConnectionMonitor: CarConnectionMonitor,
    drivingSessionUiStateSource: DrivingSessionUiStateSource,
) : ViewModel() {
    /**
     * Seeded with the check made at construction. A change in permission after that stays unseen
     * until refreshLocationPermission or canStartSession runs.
     */
    private val hasPreciseLocationPermission = MutableStateFlow(permissionManager.hasPreciseLocationPermission())

    private val baseUiState = combine(
        driveSessionRepository.sessionState,
        driveSessionRepository.latestSnapshot,
        hasPreciseLocationPermission,
        userPreferencesRepository.preferences,
        carConnectionMonitor.connectionState,
    ) { sessionState, snapshot, hasPermission, preferences, carConnectionState ->
        dashboardUiState(
            sessionState = sessionState,
            snapshot = snapshot,
            carConnectionState = carConnectionState,
            hasPreciseLocationPermission = hasPermission,
            preferences = preferences,
        )
    }

    /**
     * The initial value reads the current session, snapshot, permission and last error at once.
     * Until the combined flows emit, it shows a disconnected car and default preferences.
     */
    val uiState: StateFlow<DashboardUiState> = baseUiState.combine(
        drivingSessionUiStateSource.uiState,
    ) { dashboard, driving ->
        dashboard.copy(
            lastError = driving.lastError,
            lastErrorSequence = driving.lastErrorSequence,
        )
    }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis = STOP_TIMEOUT_MILLIS),
            initialValue = dashboardUiState(
                sessionState = driveSessionRepository.sessionState.value,
                snapshot = driveSessionRepository.latestSnapshot.value,
                carConnectionState = CarConnectionState.DISCONNECTED,
                hasPreciseLocationPermission = hasPreciseLocationPermission.value,
                preferences = UserPreferences(),
            ).copy(
                lastError = drivingSessionUiStateSource.uiState.value.lastError,
                lastErrorSequence = drivingSessionUiStateSource.uiState.value.lastErrorSequence,
            ),
        )

    fun refreshLocationPermission() {
        hasPreciseLocationPermission.value = permissionManager.hasPreciseLocationPermission()
    }

    /**
     * Returns false whenever the session is not IDLE, without checking permission. Otherwise it
     * re-checks permission first, so a change since the last check counts and observers get the
     * fresh value.
     */
    fun canStartSession(): Boolean {
        if (driveSessionRepository.sessionState.value != DriveSessionState.IDLE) {
            return false
        }

        refreshLocationPermission()
        return hasPreciseLocationPermission.value
    }

    private companion object {
        /**
         * Keeps collection alive for five seconds after the last subscriber leaves, for example
         * across a configuration change.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
