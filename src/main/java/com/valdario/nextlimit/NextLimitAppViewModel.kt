/*
 * Derives two eagerly started state flows from preferences and drive-session state. One is a start
 * destination fixed by the first preferences value. The other is a live flag telling the UI to
 * open the driving screen.
 */
package com.valdario.nextlimit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.DriveSessionState
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.take

/**
 * Startup state holder for choosing the first destination and driving shortcut behavior.
 *
 * Startup only depends on onboarding completion, drive auto-open preference, and running
 * session state.
 */
class NextLimitAppViewModel @Inject constructor(
    userPreferencesRepository: UserPreferencesRepository,
    driveSessionRepository: DriveSessionRepository,
) : ViewModel() {
    /**
     * Only the first preferences emission counts, so finishing onboarding later never changes this
     * value. Null means preferences have not loaded yet.
     */
    val startDestination: StateFlow<NextLimitDestination?> =
        userPreferencesRepository.preferences
            .take(1)
            .map { preferences ->
                if (preferences.onboardingCompleted) NextLimitDestination.DASHBOARD
                else NextLimitDestination.ONBOARDING
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Recomputed whenever either source emits, and stays false until both have emitted once. For
     * example, a DEGRADED session with both preference flags on yields true.
     */
    val shouldAutoOpenDrivingScreen: StateFlow<Boolean> =
        combine(
            userPreferencesRepository.preferences,
            driveSessionRepository.sessionState,
        ) { preferences, sessionState ->
            preferences.onboardingCompleted &&
                preferences.autoOpenDrivingScreen &&
                sessionState.isRunning()
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * DEGRADED counts as running, so a degraded session still triggers auto-open.
     */
    private fun DriveSessionState.isRunning(): Boolean =
        this == DriveSessionState.ACTIVE || this == DriveSessionState.DEGRADED
}
