package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.UserPreferences
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DrivingAnnouncementPipeline
@Inject
constructor(
    private val announcementEngine: SpeedAnnouncementEngine,
    private val currentSpeedLimitAnnouncementEngine: CurrentSpeedLimitAnnouncementEngine,
    private val overspeedAnnouncementEngine: OverspeedAnnouncementEngine,
    private val safetyZoneAnnouncementEngine: SafetyZoneAnnouncementEngine,
    private val releaseAnnouncementEngine: ReleaseAnnouncementEngine,
    private val audioAnnouncementCoordinator: AudioAnnouncementCoordinator,
    private val speechEngine: SpeechEngine,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val runtimeStore: DrivingSessionRuntimeStore,
    private val repository: DriveSessionRepository,
    private val terminalStore: DrivingSessionTerminalStore,
    private val clock: Clock,
    private val ownerScope: CoroutineScope,
) {
    private val snapshotMutex = Mutex()
    private val stateMutex = Mutex()

    private var active = false
    private var generation = 0L
    private var sessionJob: Job? = null
    private var latestSnapshot: SpeedLimitSnapshot? = null
    private var latestMotion: VehicleMotion? = null
    private var preferences: UserPreferences = UserPreferences()
    private var mutedUntil: Instant? = null
    private var activePlayback: ActivePlayback? = null
    private var queuedPlayback: QueuedPlayback? = null
    private var decisionPendingAfterPlayback = false
    private val retryableFailures = mutableMapOf<String, Int>()
    private var speechRecoveryJob: Job? = null

    val speechState: StateFlow<SpeechEngineState> = speechEngine.state

    suspend fun start(): Boolean {
        val currentPreferences = userPreferencesRepository.preferences.first()
        val runtimeState = runtimeStore.state.first()
        val now = clock.now()
        // A stored mute that has already expired is cleared instead of restored.
        val restoredMute = runtimeState.mutedUntil?.takeIf { it.isAfter(now) }
        if (runtimeState.mutedUntil != null && restoredMute == null) {
            runtimeStore.setMutedUntil(null)
        }

        // The engines are reset before the state is swapped, so the first decision of the new
        // session never sees the previous session's announcement history.
        announcementEngine.reset()
        currentSpeedLimitAnnouncementEngine.reset()
        overspeedAnnouncementEngine.reset()
        safetyZoneAnnouncementEngine.reset()
        releaseAnnouncementEngine.reset()
        // The session job is a child of the owner scope's job, so cancelling the owner also
        // cancels every session coroutine, while SupervisorJob keeps one failing child from
        // cancelling its siblings.
        val newSessionJob = SupervisorJob(ownerScope.coroutineContext[Job])
        val jobScope = CoroutineScope(ownerScope.coroutineContext + newSessionJob)
        stateMutex.withLock {
            // Bumping the generation lets work started by an earlier session recognise that it is
            // stale and drop its result.
            generation += 1
            active = true
            latestMotion = null
            latestSnapshot = null
            preferences = currentPreferences
            mutedUntil = restoredMute
            sessionJob = newSessionJob
            speechRecoveryJob = null
            activePlayback = null
            queuedPlayback = null
            decisionPendingAfterPlayback = false
            retryableFailures.clear()
        }

        // With voice announcements disabled, speech counts as ready and the engine is not
        // initialized.
        val speechReady =
            if (!currentPreferences.voiceAnnouncementsEnabled) {
                true
            } else {
                initializeSpeech(currentPreferences)
            }

        val preferencesCollector =
            jobScope.launch(start = CoroutineStart.LAZY) {
                userPreferencesRepository.preferences.collect { updatedPreferences ->
                    val shouldReinitializeSpeech: Boolean
                    stateMutex.withLock {
                        // Updates that arrive after the session stops are ignored, and the whole
                        // collection ends at that point.
                        if (!active) return@collect
                        val previousPreferences = preferences
                        preferences = updatedPreferences
                        // Speech is reinitialized when voice is turned off, or when locale, voice,
                        // rate or pitch change; other preference changes only update the stored
                        // copy.
                        shouldReinitializeSpeech =
                            !updatedPreferences.voiceAnnouncementsEnabled ||
                            previousPreferences.speechInitializationSettings() !=
                            updatedPreferences.speechInitializationSettings()
                    }
                    // Initialization runs outside the mutex so that a slow speech engine does not
                    // block other state access.
                    if (shouldReinitializeSpeech) {
                        initializeSpeech(updatedPreferences)
                    }
                }
            }
        // The collector only runs if this session is still the current one.
        stateMutex.withLock {
            if (active && sessionJob == newSessionJob) {
                preferencesCollector.start()
            } else {
                preferencesCollector.cancel()
            }
        }

        // The result reports only whether speech initialized; the session is active either way.
        return speechReady
    }

    private companion object {
        const val AUDIO_STOP_ERROR_CONTEXT = "audio_announcement_stop"
        const val AUDIO_STOP_TIMEOUT_CONTEXT = "audio_announcement_stop_timeout"
        const val AUDIO_STOP_TIMEOUT_MILLIS = 3000L
        const val AUDIO_TRANSACTION_ERROR_CONTEXT = "audio_announcement_transaction"
        const val MAX_RETRYABLE_FAILURES = 1
        const val PIPELINE_JOB_STOP_TIMEOUT_CONTEXT = "announcement_pipeline_job_stop_timeout"
        const val PIPELINE_JOB_STOP_TIMEOUT_MILLIS = 3000L
        const val PIPELINE_STOP_REASON = "Driving announcement pipeline stopped"
        const val SPEECH_RETRY_BACKOFF_MULTIPLIER = 2
        const val SPEECH_RETRY_INITIAL_DELAY_MILLIS = 1000L
        const val SPEECH_RETRY_MAX_ATTEMPTS = 5
        const val SPEECH_RETRY_MAX_DELAY_MILLIS = 16000L

        /**
         * Location fixes with any quality outside this set are treated as unusable.
         */
        val USABLE_LOCATION_QUALITIES = setOf(LocationQuality.GOOD, LocationQuality.REDUCED)
    }
}

/**
 * Only these four fields decide whether speech must be reinitialized, and data class equality
 * compares them field by field.
 */
private fun UserPreferences.speechInitializationSettings(): SpeechInitializationSettings =
    SpeechInitializationSettings(
        voiceLocale = voiceLocale,
        voiceName = voiceName,
        speechRate = speechRate,
        speechPitch = speechPitch,
    )

private data class SpeechInitializationSettings(
    val voiceLocale: String,
    val voiceName: String?,
    val speechRate: Float,
    val speechPitch: Float,
)
