/*
 * Backs the settings screen by merging stored user preferences and the drive session state into
 * one UI state flow that the screen observes. User actions come in through onAction and are
 * written back to the preferences repository, and the saved values return to the UI only through
 * the preferences flow. The same collector starts the voice catalog load while no drive is running
 * and cancels the catalog and voice test jobs when a drive starts. mutableUiState is the single
 * shared state, and the job fields let the collector cancel work that was started elsewhere in the
 * class.
 */
package com.valdario.nextlimit.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.AudioFocusController
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.AnnouncementPolicy
import com.valdario.nextlimit.core.model.AnnouncementTiming
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.UserPreferences
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * debugOptionsEnabled decides whether the DIAGNOSTICS section is listed and whether debug
 * preference writes are accepted at all.
 */
class SettingsViewModel(
    private val speechEngine: SpeechEngine,
    audioFocusController: AudioFocusController,
    private val driveSessionRepository: DriveSessionRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    clock: Clock,
    private val debugOptionsEnabled: Boolean,
) : ViewModel() {
    /**
     * The injected constructor always passes true for debugOptionsEnabled, so every instance built
     * through injection shows diagnostics and accepts debug writes.
     */
    @Inject
    constructor(
        speechEngine: SpeechEngine,
        audioFocusController: AudioFocusController,
        driveSessionRepository: DriveSessionRepository,
        userPreferencesRepository: UserPreferencesRepository,
        clock: Clock,
    ) : this(
        speechEngine = speechEngine,
        audioFocusController = audioFocusController,
        driveSessionRepository = driveSessionRepository,
        userPreferencesRepository = userPreferencesRepository,
        clock = clock,
        debugOptionsEnabled = true,
    )

    /**
     * The section list is fixed here once: every SettingsSection entry, minus DIAGNOSTICS when
     * debug options are off. All other fields keep their SettingsUiState defaults until the first
     * combined emission.
     */
    private val mutableUiState = MutableStateFlow(
        SettingsUiState(
            sections = SettingsSection.entries
                .filter { section ->
                    debugOptionsEnabled || section != SettingsSection.DIAGNOSTICS
                },
            debugOptionsVisible = debugOptionsEnabled,
        ),
    )
    /**
     * This is a read-only view of the state, so only this class can change it.
     */
    val uiState: StateFlow<SettingsUiState> = mutableUiState.asStateFlow()

    /**
     * The runner is built from the same dependencies as the ViewModel and reports its progress
     * through the callback passed to run in onTestVoice.
     */
    private val voiceTestRunner = SettingsVoiceTestRunner(
        speechEngine = speechEngine,
        audioFocusController = audioFocusController,
        driveSessionRepository = driveSessionRepository,
        userPreferencesRepository = userPreferencesRepository,
        clock = clock,
    )
    /**
     * Holds the in-flight catalog load so a drive start can cancel it. The completion handler in
     * loadVoiceCatalog resets it to null.
     */
    private var voiceCatalogJob: Job? = null
    /**
     * Once this is true, loadVoiceCatalog does nothing for the rest of this ViewModel's life. A
     * cancelled or discarded load leaves it false so that a later idle emission retries.
     */
    private var voiceCatalogLoaded: Boolean = false
    /**
     * Kept only so that a drive start can cancel a running voice test.
     */
    private var voiceTestJob: Job? = null

    init {
        // combine emits nothing until both flows have emitted once. After that, a change in either
        // flow re-emits the pair with the latest value of the other.
        viewModelScope.launch {
            combine(
                userPreferencesRepository.preferences,
                driveSessionRepository.sessionState,
            ) { preferences, sessionState ->
                preferences to sessionState
            }.collect { (preferences, sessionState) ->
                val sessionActive = sessionState.isRunning
                // The voice test status is chosen in this order: a running session forces
                // DRIVING_ACTIVE; when the session stops, DRIVING_ACTIVE falls back to IDLE; any
                // other status is kept. For example, INITIALIZING becomes DRIVING_ACTIVE on a
                // drive start and then IDLE when the drive ends.
                mutableUiState.update { state ->
                    state.copy(
                        preferences = preferences,
                        announcementTiming = AnnouncementTiming.fromBaseLeadTimeSeconds(
                            baseLeadTimeSeconds = preferences.announcementPolicy.baseLeadTimeSeconds,
                        ),
                        isLoading = false,
                        isDriveSessionRunning = sessionActive,
                        voiceTestStatus = when {
                            sessionActive -> VoiceTestStatus.DRIVING_ACTIVE
                            state.voiceTestStatus == VoiceTestStatus.DRIVING_ACTIVE -> VoiceTestStatus.IDLE
                            else -> state.voiceTestStatus
                        },
                    )
                }

                // Every idle emission calls loadVoiceCatalog, so a preference change also reaches
                // it. The guard inside that method makes repeated calls harmless.
                if (sessionActive) {
                    voiceTestJob?.cancel()
                    voiceCatalogJob?.cancel()
                } else {
                    loadVoiceCatalog()
                }
            }
        }
    }

    /**
     * The when is exhaustive over the action groups. TestVoice is matched by equality, so it is a
     * single object.
     */
    fun onAction(action: SettingsAction) {
        when (action) {
            is SettingsAction.Announcement -> updateAnnouncementSettings(action)
            is SettingsAction.Audio -> updateAudioSettings(action)
            is SettingsAction.Driving -> updateDrivingSettings(action)
            is SettingsAction.Debug -> updateDebugSettings(action)
            SettingsAction.TestVoice -> onTestVoice()
        }
    }

    private fun updateAnnouncementSettings(action: SettingsAction.Announcement) {
        when (action) {
            is SettingsAction.SetVoiceAnnouncementsEnabled -> {
                updatePreferences { preferences ->
                    preferences.copy(voiceAnnouncementsEnabled = action.enabled)
                }
            }

            is SettingsAction.SetAnnounceSpeedReductions -> {
                updateAnnouncementPolicy { policy -> policy.copy(announceSpeedReductions = action.enabled) }
            }

            is SettingsAction.SetAnnounceSpeedIncreases -> {
                updateAnnouncementPolicy { policy -> policy.copy(announceSpeedIncreases = action.enabled) }
            }

            is SettingsAction.SetCurrentSpeedLimitReminderEnabled -> {
                updateAnnouncementPolicy { policy -> policy.copy(currentSpeedLimitReminderEnabled = action.enabled) }
            }

            is SettingsAction.SetCurrentSpeedLimitReminderIntervalMinutes -> {
                updateAnnouncementPolicy { policy ->
                    policy.copy(currentSpeedLimitReminderIntervalMinutes = action.minutes)
                }
            }

            is SettingsAction.SetMinimumConfidence -> {
                // coerceIn would pass NaN through unchanged because every comparison with NaN is
                // false, so NaN is dropped here first. Otherwise 1.4 becomes 1.0 and -0.2 becomes
                // 0.0.
                if (action.value.isNaN()) return
                updateAnnouncementPolicy { policy ->
                    policy.copy(
                        minimumConfidence = ProviderConfidence(action.value.coerceIn(0.0, 1.0)),
                    )
                }
            }

            is SettingsAction.SetSecondWarningEnabled -> {
                updateAnnouncementPolicy { policy -> policy.copy(secondWarningEnabled = action.enabled) }
            }

            is SettingsAction.SetAnnouncementTiming -> {
                updateAnnouncementPolicy { policy ->
                    policy.copy(baseLeadTimeSeconds = action.timing.baseLeadTimeSeconds)
                }
            }
        }
    }

    private fun updateAudioSettings(action: SettingsAction.Audio) {
        when (action) {
            is SettingsAction.SetAudioBehavior -> {
                updatePreferences { preferences -> preferences.copy(audioBehavior = action.behavior) }
            }

            is SettingsAction.SetSpeechStyle -> {
                updatePreferences { preferences -> preferences.copy(speechStyle = action.style) }
            }

            is SettingsAction.SetSpeechLanguage -> {
                // A new language clears the selected voice, which belongs to the previous language.
                updatePreferences { preferences ->
                    preferences.copy(speechLanguage = action.language, speechVoiceId = null)
                }
            }

            is SettingsAction.SetSpeechVoice -> {
                // The voice is checked against the in-memory UI state, not the repository. A
                // non-null id must match a loaded voice whose language equals the currently
                // selected language. If nothing in availableVoices matches, the action is silently
                // ignored. A null id always passes and clears the selection.
                val selectedLanguage = mutableUiState.value.preferences.speechLanguage
                val isSupportedVoice = action.voiceId == null ||
                    mutableUiState.value.availableVoices.any { voice ->
                        voice.id == action.voiceId && voice.language == selectedLanguage
                    }
                if (!isSupportedVoice) return
                updatePreferences { preferences -> preferences.copy(speechVoiceId = action.voiceId) }
            }

            is SettingsAction.SetSpeechRate -> {
                // NaN is rejected for the same reason as in SetMinimumConfidence. Other values are
                // clamped, so 1.5 is stored as 1.2 and 0.5 as 0.85.
                if (action.value.isNaN()) return
                updatePreferences { preferences ->
                    preferences.copy(speechRate = action.value.coerceIn(0.85, 1.2))
                }
            }
        }
    }

    private fun updateDrivingSettings(action: SettingsAction.Driving) {
        when (action) {
            is SettingsAction.SetKeepDrivingScreenOn -> {
                updatePreferences { preferences -> preferences.copy(keepDrivingScreenOn = action.enabled) }
            }

            is SettingsAction.SetExtraDimEnabled -> {
                updatePreferences { preferences -> preferences.copy(extraDimEnabled = action.enabled) }
            }

            is SettingsAction.SetAutoOpenDrivingScreen -> {
                updatePreferences { preferences ->
                    preferences.copy(autoOpenDrivingScreen = action.enabled)
                }
            }

            is SettingsAction.SetShowCurrentRoad -> {
                updatePreferences { preferences -> preferences.copy(showCurrentRoad = action.enabled) }
            }

            is SettingsAction.SetHapticOnCriticalError -> {
                updatePreferences { preferences ->
                    preferences.copy(hapticOnCriticalError = action.enabled)
                }
            }
        }
    }

    private fun loadVoiceCatalog() {
        // This guard makes the method idempotent: it skips when a load already finished or is
        // still running.
        if (voiceCatalogLoaded || voiceCatalogJob?.isActive == true) return
        val catalogJob = viewModelScope.launch {
            try {
                // The session is checked before and after the suspending load because a drive can
                // start meanwhile. In that case the voices are thrown away and voiceCatalogLoaded
                // stays false, so the next idle emission loads again.
                if (driveSessionRepository.sessionState.value.isRunning) {
                    return@launch
                }
                val voices = speechEngine.loadAvailableVoices()
                if (driveSessionRepository.sessionState.value.isRunning) {
                    return@launch
                }
                voiceCatalogLoaded = true
                mutableUiState.update { state ->
                    state.copy(availableVoices = voices, isVoiceCatalogLoading = false)
                }
            } catch (cancellation: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that a cancel on drive start is not taken as a
                // failed load, and voiceCatalogLoaded stays false.
                throw cancellation
            } catch (exception: IllegalArgumentException) {
                // A handled failure counts as loaded so that the load is not retried on every idle
                // emission. Exceptions not listed here are not caught.
                voiceCatalogLoaded = true
                mutableUiState.markVoiceCatalogUnavailable()
            } catch (exception: IllegalStateException) {
                voiceCatalogLoaded = true
                mutableUiState.markVoiceCatalogUnavailable()
            } catch (exception: SecurityException) {
                voiceCatalogLoaded = true
                mutableUiState.markVoiceCatalogUnavailable()
            }
        }
        voiceCatalogJob = catalogJob
        // A cancelled job stops being active before its completion handler runs, so a newer job
        // may already be stored by then. The identity check keeps the old handler from clearing
        // that newer handle.
        catalogJob.invokeOnCompletion {
            if (voiceCatalogJob === catalogJob) voiceCatalogJob = null
        }
    }

    private fun updateDebugSettings(action: SettingsAction.Debug) {
        when (action) {
            is SettingsAction.SetDebugFakeProviderEnabled -> {
                // Every debug write goes through updateDebugPreferences, which drops it when debug
                // options are off.
                updateDebugPreferences { preferences ->
                    preferences.copy(debugFakeProviderEnabled = action.enabled)
                }
            }

            is SettingsAction.SetDebugSimulationSpeedKph -> {
                // The simulated speed is clamped to 0..200 km/h, so 250 is stored as 200 and -5 as
                // 0.
                updateDebugPreferences { preferences ->
                    preferences.copy(debugSimulationSpeedKph = action.value.coerceIn(0, 200))
                }
            }

            is SettingsAction.SetDebugDiagnosticOverlayEnabled -> {
                updateDebugPreferences { preferences ->
                    preferences.copy(debugDiagnosticOverlayEnabled = action.enabled)
                }
            }
        }
    }

    fun onTestVoice() {
        // This refuses the test when the UI state says testing is not allowed or when a session is
        // running right now. Both refusals report DRIVING_ACTIVE.
        if (!mutableUiState.value.canTestVoice || driveSessionRepository.sessionState.value.isRunning) {
            mutableUiState.setVoiceTestStatus(status = VoiceTestStatus.DRIVING_ACTIVE)
            return
        }

        // INITIALIZING is set synchronously so the screen changes at once, before the coroutine
        // starts. Later statuses come from the runner's callback.
        mutableUiState.update { state -> state.copy(voiceTestStatus = VoiceTestStatus.INITIALIZING) }
        val testJob = viewModelScope.launch {
            voiceTestRunner.run { status -> mutableUiState.setVoiceTestStatus(status) }
        }
        // Storing the handle lets the session collector cancel this test when a drive starts.
        voiceTestJob = testJob
    }

    /**
     * The policy is nested inside UserPreferences, so the policy transform is wrapped into a
     * whole-preferences transform.
     */
    private fun updateAnnouncementPolicy(transform: (AnnouncementPolicy) -> AnnouncementPolicy) {
        updatePreferences { preferences ->
            preferences.copy(announcementPolicy = transform(preferences.announcementPolicy))
        }
    }

    private fun updateDebugPreferences(transform: (UserPreferences) -> UserPreferences) {
        // This gate keeps debug values from being written when debugOptionsEnabled is false, even
        // if a debug action arrives.
        if (!debugOptionsEnabled) return
        updatePreferences(transform)
    }

    /**
     * Each call starts its own coroutine, so several quick changes are written independently. The
     * UI sees the new values only when the repository's preferences flow re-emits.
     */
    private fun updatePreferences(transform: (UserPreferences) -> UserPreferences) {
        viewModelScope.launch {
            try {
                userPreferencesRepository.update(transform)
                // A successful write clears any earlier save error.
                mutableUiState.update { state -> state.copy(saveError = null) }
            } catch (cancellation: kotlinx.coroutines.CancellationException) {
                throw cancellation
            } catch (exception: IOException) {
                // Each of the four listed exception types sets the same UPDATE_FAILED error. Any
                // other exception is not caught here.
                mutableUiState.update { state -> state.copy(saveError = SettingsSaveError.UPDATE_FAILED) }
            } catch (exception: IllegalArgumentException) {
                mutableUiState.update { state -> state.copy(saveError = SettingsSaveError.UPDATE_FAILED) }
            } catch (exception: IllegalStateException) {
                mutableUiState.update { state -> state.copy(saveError = SettingsSaveError.UPDATE_FAILED) }
            } catch (exception: SecurityException) {
                mutableUiState.update { state -> state.copy(saveError = SettingsSaveError.UPDATE_FAILED) }
            }
        }
    }

    companion object {
        /**
         * These are sample announcements for a voice test, one in French and one in English. They
         * are public constants, so other code can reference them.
         */
        const val VOICE_TEST_ANNOUNCEMENT = "Limitation à 70 kilomètres heure dans 300 mètres."
        const val ENGLISH_VOICE_TEST_ANNOUNCEMENT = "Speed limit 70 kilometers per hour in 300 meters."
    }
}
