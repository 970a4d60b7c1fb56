package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.UserPreferences
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DrivingAnnouncementPipeline @Inject constructor(
    private val speechEngine: SpeechEngine,
    private val ownerScope: CoroutineScope,
) {

    private val stateMutex = Mutex()

    private var preferences: UserPreferences = UserPreferences()

    private var sessionJob: Job? = null

    private var activePlayback: ActivePlayback? = null

    private var queuedPlayback: QueuedPlayback? = null

    private var generation = 0L

    private var speechRecoveryJob: Job? = null

    private var active = false

    /**
     * Records an already accepted preference snapshot and invalidates playback when announcement
     * inputs changed.
     */
    suspend fun updatePreferences(updated: UserPreferences) {
        val update = stateMutex.withLock {
            val previous = preferences
            // Returning here skips every step below, so an inactive pipeline records no new
            // preferences.
            if (!active || previous == updated) return
            preferences = updated
            val speechConfigurationChanged = speechConfigurationDiffersFrom(previous, updated)
            val invalidatesAnnouncement = announcementInputsDifferFrom(previous, updated)
            PreferenceUpdate(
                playback = if (invalidatesAnnouncement) {
                    // Bumping the generation marks any playback started under the old preferences
                    // as stale.
                    generation += 1
                    activePlayback.also { activePlayback = null }
                } else {
                    null
                },
                queued = if (invalidatesAnnouncement) queuedPlayback.also { queuedPlayback = null } else null,
                shouldInitializeSpeech = updated.voiceAnnouncementsEnabled &&
                    (!previous.voiceAnnouncementsEnabled || speechConfigurationChanged),
            )
        } ?: return
        // Playback is cancelled and claims are completed after the lock is released, so callbacks
        // never run while stateMutex is held.
        cancelPlayback(update.playback, AnnouncementOutcome.DISCARDED)
        completeIfPresent(update.queued?.claim, AnnouncementOutcome.DISCARDED)
        // Speech is set up again only when announcements were just turned on or the speech
        // configuration changed while they stay on.
        if (update.shouldInitializeSpeech) scheduleSpeechInitialization(force = true, initialDelayMillis = 0L)
    }

    /**
     * Initializes the speech engine with the preferred language, rate and voice and reports
     * whether the engine ended up READY.
     */
    private suspend fun initializeSpeech(preferences: UserPreferences): Boolean {
        return try {
            speechEngine.initialize(
                preferences.speechLanguage.languageTag,
                preferences.speechRate,
                preferences.speechVoiceId,
            )
            speechEngine.state.value == SpeechEngineState.READY
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: IllegalStateException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    private suspend fun scheduleSpeechInitialization(force: Boolean, initialDelayMillis: Long) {
        val recovery = stateMutex.withLock {
            // A non-forced request is skipped when the engine is already READY, and every request
            // is skipped while inactive or while another recovery job is still running.
            if (!active || (!force && speechEngine.state.value == SpeechEngineState.READY)) return
            if (speechRecoveryJob?.isActive == true) return
            val session = sessionJob ?: return
            // Joining the session job as parent means the recovery is cancelled together with the
            // current session.
            val scope = CoroutineScope(ownerScope.coroutineContext + session)
            lateinit var job: Job
            // Started lazily so the job can be stored in speechRecoveryJob before its body runs;
            // the body compares itself against that field when it finishes.
            job = scope.launch(start = CoroutineStart.LAZY) {
                runSpeechRecovery(force, initialDelayMillis)
                // Clear the reference only if no newer recovery job has replaced this one.
                stateMutex.withLock {
                    if (speechRecoveryJob === job) {
                        speechRecoveryJob = null
                    }
                }
            }
            speechRecoveryJob = job
            job
        }
        // Started outside the lock because the job body takes stateMutex again when it ends.
        recovery.start()
    }
}
