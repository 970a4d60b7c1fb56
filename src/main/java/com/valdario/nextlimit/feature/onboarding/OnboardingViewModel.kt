/*
 * Runs a linear onboarding flow: ANTICIPATION, PARALLEL_USE, LOCATION, VOICE_TEST, MAP_DATA,
 * READY. The UI reads state from uiState and receives one-shot commands (permission request, open
 * settings, completion) from a buffered channel. Location status is recomputed from
 * PermissionManager using two private flags: whether a request was ever made, mirrored from
 * preferences, and the latest rationale flag the UI reports. A permission request sets
 * isLocationRequestInFlight, which freezes the status until the UI calls
 * onLocationPermissionResult. The voice test and completion both run in viewModelScope, and their
 * outcomes appear in state or as events.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.PermissionManager
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.LocationPermissionStatus
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeechResult
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnboardingViewModel @Inject constructor(
    private val permissionManager: PermissionManager,
    private val speechEngine: SpeechEngine,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val clock: Clock,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(OnboardingUiState())
    private val eventChannel = Channel<OnboardingEvent>(Channel.BUFFERED)
    /**
     * Set to true locally before the preference write, so status computed during the request
     * counts it even if the write fails.
     */
    private var locationPermissionRequested = false
    /**
     * Only the UI supplies this value, through onLocationPermissionResult or
     * refreshLocationPermission, and it starts as false.
     */
    private var shouldShowLocationRationale = false

    val uiState: StateFlow<OnboardingUiState> = mutableUiState.asStateFlow()
    /**
     * receiveAsFlow hands each event to one collector, and the buffered channel keeps events sent
     * before the UI starts collecting.
     */
    val events: Flow<OnboardingEvent> = eventChannel.receiveAsFlow()

    init {
        viewModelScope.launch {
            // Each emission overwrites the local request flag and audioBehavior with the stored
            // values.
            userPreferencesRepository.preferences.collect { preferences ->
                locationPermissionRequested = preferences.locationPermissionRequested
                mutableUiState.update { current ->
                    current.copy(
                        locationPermissionStatus = if (current.isLocationRequestInFlight) {
                            current.locationPermissionStatus
                        } else {
                            currentLocationPermissionStatus()
                        },
                        audioBehavior = preferences.audioBehavior,
                    )
                }
            }
        }
    }

    fun onContinue() {
        when (uiState.value.step) {
            OnboardingStep.ANTICIPATION -> moveTo(OnboardingStep.PARALLEL_USE)
            OnboardingStep.PARALLEL_USE -> moveTo(OnboardingStep.LOCATION)
            // LOCATION advances here only with PRECISE, and any other decided status must go
            // through onContinueWithoutLocation.
            OnboardingStep.LOCATION -> {
                if (uiState.value.locationPermissionStatus == LocationPermissionStatus.PRECISE) {
                    moveTo(OnboardingStep.VOICE_TEST)
                }
            }
            OnboardingStep.VOICE_TEST -> moveTo(OnboardingStep.MAP_DATA)
            OnboardingStep.MAP_DATA -> moveTo(OnboardingStep.READY)
            OnboardingStep.READY -> completeOnboarding()
        }
    }

    fun onContinueWithoutLocation() {
        val status = uiState.value.locationPermissionStatus
        // Skipping is allowed only after a decision, meaning any status other than NOT_REQUESTED
        // or PRECISE.
        if (
            uiState.value.step == OnboardingStep.LOCATION &&
            status != LocationPermissionStatus.NOT_REQUESTED &&
            status != LocationPermissionStatus.PRECISE
        ) {
            moveTo(OnboardingStep.VOICE_TEST)
        }
    }

    fun onLocationPermissionRequest() {
        // Repeated taps during a pending request are ignored.
        if (uiState.value.isLocationRequestInFlight) return
        // A permanently denied permission cannot be re-prompted, so the UI is sent to the settings
        // screen instead.
        if (uiState.value.locationPermissionStatus == LocationPermissionStatus.PERMANENTLY_DENIED) {
            eventChannel.trySend(OnboardingEvent.OpenApplicationSettings)
            return
        }

        locationPermissionRequested = true
        mutableUiState.update { it.copy(isLocationRequestInFlight = true) }
        viewModelScope.launch {
            try {
                userPreferencesRepository.update {
                    it.copy(
                        locationPermissionRequested = true,
                    )
                }
            } catch (_: IOException) {
                // Location permission must still be requested if local preferences are temporarily unavailable.
            }
            // Sent only after the write attempt ends, so the stored flag is already true if the
            // write succeeded.
            eventChannel.send(OnboardingEvent.RequestLocationPermission)
        }
    }

    /**
     * Clears the in-flight flag and recomputes the status using the new rationale value.
     */
    fun onLocationPermissionResult(shouldShowRationale: Boolean) {
        shouldShowLocationRationale = shouldShowRationale
        mutableUiState.update {
            it.copy(
                locationPermissionStatus = currentLocationPermissionStatus(),
                isLocationRequestInFlight = false,
            )
        }
    }

    /**
     * The rationale is stored even when the refresh is skipped, so the next recomputation uses the
     * latest value.
     */
    fun refreshLocationPermission(shouldShowRationale: Boolean) {
        shouldShowLocationRationale = shouldShowRationale
        if (uiState.value.isLocationRequestInFlight) return
        mutableUiState.update { it.copy(locationPermissionStatus = currentLocationPermissionStatus()) }
    }

    fun onAudioBehaviorSelected(audioBehavior: AudioBehavior) {
        // Selecting the current value again triggers no state change and no write.
        if (uiState.value.audioBehavior == audioBehavior) return
        mutableUiState.update { it.copy(audioBehavior = audioBehavior) }
        // If the write fails, the in-memory choice stays only until the next preferences emission
        // replaces it with the stored value.
        viewModelScope.launch {
            try {
                userPreferencesRepository.update {
                    it.copy(audioBehavior = audioBehavior)
                }
            } catch (_: IOException) {
                // Keep the choice in the current process.
            }
        }
    }

    fun onTestVoice() {
        // Prevents overlapping tests, but retries are allowed from ERROR, SUCCESS or the initial
        // status.
        if (
            uiState.value.voiceTestStatus == VoiceTestStatus.INITIALIZING ||
            uiState.value.voiceTestStatus == VoiceTestStatus.SPEAKING
        ) {
            return
        }
        viewModelScope.launch {
            mutableUiState.update { it.copy(voiceTestStatus = VoiceTestStatus.INITIALIZING) }
            try {
                speechEngine.initialize()
                // initialize can return without reaching READY, and that case is shown as ERROR
                // without speaking.
                if (speechEngine.state.value != SpeechEngineState.READY) {
                    mutableUiState.update { it.copy(voiceTestStatus = VoiceTestStatus.ERROR) }
                    return@launch
                }
                mutableUiState.update { it.copy(voiceTestStatus = VoiceTestStatus.SPEAKING) }
                // The id embeds epoch milliseconds, so a clock at 1000 ms yields
                // "onboarding-voice-test-1000".
                val now = clock.now()
                val announcement = Announcement(
                    id = "onboarding-voice-test-${now.toEpochMilli()}",
                    text = VOICE_TEST_ANNOUNCEMENT,
                    createdAt = now,
                )
                val result = speechEngine.speak(announcement)
                mutableUiState.update {
                    it.copy(
                        voiceTestStatus = if (result == SpeechResult.Completed) {
                            VoiceTestStatus.SUCCESS
                        } else {
                            VoiceTestStatus.ERROR
                        },
                    )
                }
            } catch (_: IllegalArgumentException) {
                mutableUiState.update { it.copy(voiceTestStatus = VoiceTestStatus.ERROR) }
            } catch (_: IllegalStateException) {
                mutableUiState.update { it.copy(voiceTestStatus = VoiceTestStatus.ERROR) }
            } catch (_: SecurityException) {
                mutableUiState.update { it.copy(voiceTestStatus = VoiceTestStatus.ERROR) }
            }
        }
    }

    private fun completeOnboarding() {
        // Guards against a double completion while the write is pending.
        if (uiState.value.isCompleting) return
        mutableUiState.update { it.copy(isCompleting = true) }
        viewModelScope.launch {
            try {
                userPreferencesRepository.update {
                    it.copy(
                        onboardingCompleted = true,
                    )
                }
                // Completed is emitted only after the flag is persisted, and on IOException
                // isCompleting is reset so READY can be retried.
                eventChannel.send(OnboardingEvent.Completed)
            } catch (_: IOException) {
                mutableUiState.update { current -> current.copy(isCompleting = false) }
            }
        }
    }

    private fun moveTo(step: OnboardingStep) {
        mutableUiState.update { it.copy(step = step) }
    }

    /**
     * Computed synchronously from both private flags, so callers must update those flags before
     * calling it.
     */
    private fun currentLocationPermissionStatus(): LocationPermissionStatus =
        permissionManager.getLocationPermissionStatus(
            hasRequestedBefore = locationPermissionRequested,
            shouldShowRationale = shouldShowLocationRationale,
        )

    companion object {
        const val VOICE_TEST_ANNOUNCEMENT: String = "NextLimit est prêt."
    }
}
