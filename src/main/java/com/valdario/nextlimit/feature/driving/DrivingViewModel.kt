/*
 * Merges the session UI state, assist state, user preferences and local report status into one
 * DrivingUiState, shared as a StateFlow while the UI collects. The initial value uses only the
 * session and assist states' current values, without preferences or report status. A report tap
 * sets the status to SUBMITTING, and a coroutine then replaces it with the outcome, which the
 * combine republishes.
 */
package com.valdario.nextlimit.feature.driving

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.CommunityReportingService
import com.valdario.nextlimit.core.domain.DrivingAssistPresentationPolicy
import com.valdario.nextlimit.core.domain.DrivingAssistService
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.CommunityReportType
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DrivingViewModel @Inject constructor(
    drivingSessionUiStateSource: DrivingSessionUiStateSource,
    drivingAssistService: DrivingAssistService,
    private val communityReportingService: CommunityReportingService,
    userPreferencesRepository: UserPreferencesRepository,
) : ViewModel() {
    private val presentationPolicy = DrivingAssistPresentationPolicy()

    /**
     * Starts IDLE and only submitReport changes it; each change re-runs the combine, so the screen
     * sees the new status.
     */
    private val reportStatus = MutableStateFlow(CommunityReportUiStatus.IDLE)

    /**
     * WhileSubscribed keeps upstream collection alive 5 seconds after the last collector leaves,
     * so a brief gap in collectors does not restart the flows.
     */
    val uiState: StateFlow<DrivingUiState> =
        combine(
            drivingSessionUiStateSource.uiState,
            drivingAssistService.state,
            userPreferencesRepository.preferences,
            reportStatus,
        ) { sessionState, assistState, preferences, communityReportStatus ->
            drivingUiState(
                source = sessionState,
                assistState = assistState,
                preferences = preferences,
                presentationPolicy = presentationPolicy,
                communityReportStatus = communityReportStatus,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = drivingUiState(
                source = drivingSessionUiStateSource.uiState.value,
                assistState = drivingAssistService.state.value,
                presentationPolicy = presentationPolicy,
            ),
        )

    fun submitReport(type: CommunityReportType) {
        // Ignore taps while a report is already in flight.
        if (reportStatus.value == CommunityReportUiStatus.SUBMITTING) return
        // Set before launching, so a second tap that arrives before the coroutine runs is already
        // rejected by the guard above.
        reportStatus.value = CommunityReportUiStatus.SUBMITTING
        viewModelScope.launch {
            // A failed Result becomes ERROR rather than throwing, and the status stays SUBMITTED
            // or ERROR until the next submit, since nothing here resets it to IDLE.
            reportStatus.value = communityReportingService.submit(type).fold(
                onSuccess = { CommunityReportUiStatus.SUBMITTED },
                onFailure = { CommunityReportUiStatus.ERROR },
            )
        }
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
