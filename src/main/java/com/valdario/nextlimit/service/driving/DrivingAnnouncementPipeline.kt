/*
 * Drives the spoken announcements for one driving session at a time. Location fixes update the
 * latest motion. Each speed-limit snapshot is offered to five decision engines in a fixed priority
 * order, and the winning announcement plays through the audio coordinator as a lazily started
 * child coroutine of the session job. start, stop, mute and announcement-relevant preference
 * changes bump a generation counter, so any decision or playback captured under an older
 * generation is refused or discarded. At most one playback is active and one follow-up is queued.
 * A snapshot that arrives during speech is only recorded, and when playback ends the latest
 * recorded snapshot is decided again.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementDecision
import com.valdario.nextlimit.core.domain.AnnouncementIdentity
import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.AnnouncementPreferences
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementDecision
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementDecision
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementDecision
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementDecision
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.core.model.VehicleLocation
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * As a singleton, one instance holds the session job and preferences for every caller in the
 * injection graph.
 *
 * Per-session state below is read and written only under stateMutex.
 */
@Singleton
class DrivingAnnouncementPipeline
/**
 * ownerScope supplies the context for every session, playback and speech-recovery scope built
 * here. Its Job, when present, is also the parent of each session SupervisorJob, so cancelling
 * ownerScope ends all of that work too.
 */
@Inject
internal constructor(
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
    // Serializes onSnapshot, so the observe-then-schedule steps for one snapshot finish before the
    // next snapshot begins. Playback itself runs in its own job and does not hold this lock.
    // Nothing here takes snapshotMutex while holding stateMutex.
    private val snapshotMutex = Mutex()
    // kotlinx Mutex is not reentrant. Methods that take it themselves, such as revalidate,
    // reserveRetry, clearRetry and isActiveGeneration, must therefore not be called while it is
    // held. complete is non-suspending and is the only engine call made inside the lock.
    private val stateMutex = Mutex()

    private var active = false
    // Incremented by start, stop, muteNow, detachPlayback, and by updatePreferences when
    // announcement inputs change. DecisionInput and ActivePlayback carry the value captured at
    // decision time. For example, a decision captured at 4 followed by a mute (now 5) is
    // registered as INVALIDATED and completed with RETRYABLE_FAILURE.
    private var generation = 0L
    private var sessionJob: Job? = null
    // Set only by observeCurrentSpeedLimit while active and cleared on start and stop. revalidate
    // refuses any claim while it is null, and the end of a playback re-runs the decision with this
    // value.
    private var latestSnapshot: SpeedLimitSnapshot? = null
    // Holds the last fix that had a speed and a usable quality; unusable fixes never clear it.
    private var latestMotion: VehicleMotion? = null
    private var preferences: UserPreferences = UserPreferences()
    // Compared with clock.now() at every check, so a mute lapses on its own without a timer. start
    // restores it from runtimeStore only when it still lies in the future.
    private var mutedUntil: Instant? = null
    // The one playback that owns audio output. It is cleared by the playback's own finally block,
    // by detachPlayback, by mute, by stop and by invalidating preference updates.
    private var activePlayback: ActivePlayback? = null
    // Set only together with an accepted activePlayback, as its follow-up. It is drained in
    // executePlayback's finally block and either started or discarded there.
    private var queuedPlayback: QueuedPlayback? = null
    // Set when a snapshot is deferred behind speech or a schedule finds the slot busy. Cleared at
    // session start and stop, by muteNow and invalidate, and at the end of every playback.
    private var decisionPendingAfterPlayback = false
    // Counts retryable failures per retryKey, capped by MAX_RETRYABLE_FAILURES. An entry is
    // removed once its claim settles with any other outcome, and the whole map is emptied on start
    // and stop.
    private val retryableFailures = mutableMapOf<String, Int>()
    // At most one recovery runs at a time; scheduleSpeechInitialization returns early while this
    // job is still active.
    private var speechRecoveryJob: Job? = null

    val speechState: StateFlow<SpeechEngineState> = speechEngine.state

    // Reads the first preference and runtime values before taking the lock. It returns true when
    // voice is off, since nothing needs to be ready, otherwise whether initialization left the
    // engine READY. A false result does not abort the session.
    suspend fun start(): Boolean {
        val currentPreferences = userPreferencesRepository.preferences.first()
        val runtimeState = runtimeStore.state.first()
        val now = clock.now()
        // A stored mute that has already expired is cleared instead of restored.
        val restoredMute = runtimeState.mutedUntil?.takeIf { it.isAfter(now) }
        if (runtimeState.mutedUntil != null && restoredMute == null) {
            runtimeStore.setMutedUntil(null)
        }

        // Engines are reset before the new generation is published, so decisions in the new
        // session start from reset engine state.
        announcementEngine.reset()
        currentSpeedLimitAnnouncementEngine.reset()
        overspeedAnnouncementEngine.reset()
        safetyZoneAnnouncementEngine.reset()
        releaseAnnouncementEngine.reset()
        // As a SupervisorJob, a failing playback or collector does not cancel its siblings or the
        // session. stop cancels this one job to end all of them together.
        val newSessionJob = SupervisorJob(ownerScope.coroutineContext[Job])
        val jobScope = CoroutineScope(ownerScope.coroutineContext + newSessionJob)
        stateMutex.withLock {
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

        // Runs outside the lock because initialization suspends on the speech engine.
        val speechReady =
            if (!currentPreferences.voiceAnnouncementsEnabled) {
                true
            } else {
                initializeSpeech(currentPreferences)
            }

        val preferencesCollector =
            jobScope.launch(start = CoroutineStart.LAZY) {
                // Unlike updatePreferences, this path never bumps generation or cancels playback.
                // It only refreshes the stored copy and, when needed, speech.
                userPreferencesRepository.preferences.collect { updatedPreferences ->
                    val shouldReinitializeSpeech: Boolean
                    stateMutex.withLock {
                        // Skips this emission only; collection continues until the session job is
                        // cancelled.
                        if (!active) return@collect
                        val previousPreferences = preferences
                        preferences = updatedPreferences
                        // Speech is reinitialized when voice is turned on, or when locale, voice,
                        // rate or pitch change while it stays on; other preference changes only
                        // update the stored copy.
                        shouldReinitializeSpeech =
                            updatedPreferences.voiceAnnouncementsEnabled &&
                            (!previousPreferences.voiceAnnouncementsEnabled ||
                                previousPreferences.speechInitializationSettings() !=
                                updatedPreferences.speechInitializationSettings())
                    }
                    // Called inline in the collector, so the next preference emission waits until
                    // this initialization returns.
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

        return speechReady
    }


    // A fix without a speed, or with a quality outside USABLE_LOCATION_QUALITIES, maps to null
    // motion and leaves the previous motion in place. While inactive, nothing is stored.
    suspend fun onLocation(location: VehicleLocation) {
        val motion = location.speedMetersPerSecond
            ?.takeIf { location.quality in USABLE_LOCATION_QUALITIES }
            ?.let { VehicleMotion(it, location.timestamp, location.quality) }
        stateMutex.withLock {
            if (active && motion != null) latestMotion = motion
        }
    }

    // Only adjusts the quality of existing motion; with no motion yet it stays null. A change to
    // an unusable quality is ignored, so the motion keeps its last usable quality.
    suspend fun onLocationQuality(quality: LocationQuality) {
        stateMutex.withLock {
            if (active && quality in USABLE_LOCATION_QUALITIES) {
                latestMotion = latestMotion?.copy(locationQuality = quality)
            }
        }
    }

    // Also re-entered from a finished playback with the latest snapshot, which is how deferred
    // snapshots get decided.
    suspend fun onSnapshot(snapshot: SpeedLimitSnapshot) {
        snapshotMutex.withLock {
            observeCurrentSpeedLimit(snapshot)
            if (!deferUntilActiveSpeechFinishes()) scheduleNextAnnouncement(snapshot)
        }
    }

    // Runs for every snapshot while active, even during speech or with voice off. Inputs are
    // captured under the lock and the engine is called outside it.
    private suspend fun observeCurrentSpeedLimit(snapshot: SpeedLimitSnapshot) {
        val input = stateMutex.withLock {
            if (!active) return
            latestSnapshot = snapshot
            CurrentLimitInput(preferences.toAnnouncementPreferences(), clock.now())
        }
        currentSpeedLimitAnnouncementEngine.observe(snapshot, input.preferences, input.now)
    }

    // Returns true when a playback currently holds audio and the new snapshot must wait. Once
    // speech has started, the snapshot always waits.
    private suspend fun deferUntilActiveSpeechFinishes(): Boolean {
        val playback = stateMutex.withLock { activePlayback } ?: return false
        // A playback that has not started speaking and no longer holds is dropped.
        if (!playback.speechStarted.get() && !revalidate(playback)) {
            // detachPlayback also bumps generation, so the playback's queued follow-up is
            // discarded in its finally block. Any decision still carrying the old generation
            // becomes stale.
            detachPlayback(playback)
            cancelPlayback(playback, AnnouncementOutcome.DISCARDED)
            return false
        }
        stateMutex.withLock {
            if (activePlayback === playback) decisionPendingAfterPlayback = true
        }
        return true
    }

    // captureDecisionInput yields null when inactive, with voice off, when speech is not READY, or
    // before any usable motion. In that case no decide call is made. Otherwise the priority is
    // current limit, speed-limit change, safety zone, overspeed, then release. Each later engine
    // is consulted only when every earlier one declined.
    private suspend fun scheduleNextAnnouncement(snapshot: SpeedLimitSnapshot) {
        val input = captureDecisionInput() ?: return
        val announcementPreferences = input.preferences.toAnnouncementPreferences()
        val currentSpeedLimitDecision = currentSpeedLimitAnnouncementEngine.decide(
            snapshot = snapshot,
            preferences = announcementPreferences,
            now = input.now,
        )
        // Decided before the current-limit check so that its Announce can ride along as the
        // follow-up when the current limit wins.
        val debugAnnouncementDecision = announcementEngine.decide(
            motion = input.motion,
            snapshot = snapshot,
            preferences = announcementPreferences,
            now = input.now,
        )
        // Current active speed limit wins scheduling priority whenever it is eligible.
        if (currentSpeedLimitDecision is CurrentSpeedLimitAnnouncementDecision.Announce) {
            // Null when the speed-limit change engine declined, in which case nothing is queued
            // behind the current-limit announcement.
            val schedulerAnnouncement = debugAnnouncementDecision.toQueuedPlayback(input)
            schedulePlayback(
                input = input,
                claim = PlaybackClaim.CurrentSpeedLimit(currentSpeedLimitDecision.claimId),
                announcement = currentSpeedLimitDecision.announcement,
                following = schedulerAnnouncement,
            )
            return
        }

        when (debugAnnouncementDecision) {
            is AnnouncementDecision.Announce -> {
                schedulePlayback(
                    input = input,
                    claim = PlaybackClaim.SpeedLimitChange(debugAnnouncementDecision.identity),
                    announcement = debugAnnouncementDecision.announcement,
                )
            }

            else -> {
                val safetyZoneDecision = safetyZoneAnnouncementEngine.decide(
                    snapshot = snapshot,
                    preferences = announcementPreferences,
                    now = input.now,
                )
                if (safetyZoneDecision is SafetyZoneAnnouncementDecision.Announce) {
                    schedulePlayback(
                        input = input,
                        claim = PlaybackClaim.SafetyZone(safetyZoneDecision.zoneId),
                        announcement = safetyZoneDecision.announcement,
                    )
                    return
                }

                val overspeedDecision = overspeedAnnouncementEngine.decide(
                    motion = input.motion,
                    snapshot = snapshot,
                    preferences = announcementPreferences,
                    now = input.now,
                )
                if (overspeedDecision is OverspeedAnnouncementDecision.Announce) {
                    schedulePlayback(
                        input = input,
                        claim = PlaybackClaim.Overspeed(overspeedDecision.claimId),
                        announcement = overspeedDecision.announcement,
                    )
                    return
                }

                val releaseDecision = releaseAnnouncementEngine.decide(
                    snapshot = snapshot,
                    language = input.preferences.speechLanguage,
                    now = input.now,
                )
                if (releaseDecision is ReleaseAnnouncementDecision.Announce) {
                    schedulePlayback(
                        input = input,
                        claim = PlaybackClaim.Release(releaseDecision.identity),
                        announcement = releaseDecision.announcement,
                    )
                }
            }
        }
    }

    // The queued item reuses the same DecisionInput and therefore the same generation. If
    // generation moves before the current playback ends, the follow-up is discarded rather than
    // played.
    private fun AnnouncementDecision.toQueuedPlayback(input: DecisionInput): QueuedPlayback? {
        return (this as? AnnouncementDecision.Announce)?.let { announcement ->
            QueuedPlayback(
                input = input,
                claim = PlaybackClaim.SpeedLimitChange(announcement.identity),
                announcement = announcement.announcement,
            )
        }
    }

    // require throws IllegalArgumentException for zero or negative durations. With a 10-minute
    // duration the deadline is now plus 10 minutes, and that instant is returned. The generation
    // bump makes every in-flight decision stale. Playback is detached under the lock and cancelled
    // outside it.
    suspend fun muteNow(duration: Duration): Instant {
        require(!duration.isNegative && !duration.isZero) { "Mute duration must be positive" }
        val deadline = clock.now().plus(duration)
        val cancellation =
            stateMutex.withLock {
                generation += 1
                mutedUntil = deadline
                decisionPendingAfterPlayback = false
                val playback = activePlayback
                activePlayback = null
                val queued = queuedPlayback
                queuedPlayback = null
                PipelineCancellation(playback, queued)
            }
        // In-memory state is already muted before this write. If persisting fails, the session
        // stays muted in memory, the audio is still stopped, and the error is rethrown.
        try {
            runtimeStore.setMutedUntil(deadline)
        } catch (throwable: Throwable) {
            cancelPlayback(cancellation.playback, AnnouncementOutcome.DISCARDED)
            completeIfPresent(cancellation.queued?.claim, AnnouncementOutcome.DISCARDED)
            throw throwable
        }
        cancelPlayback(cancellation.playback, AnnouncementOutcome.DISCARDED)
        completeIfPresent(cancellation.queued?.claim, AnnouncementOutcome.DISCARDED)
        return deadline
    }

    // Only clears the pending flag; generation and any playback are left untouched.
    suspend fun invalidate() {
        stateMutex.withLock { decisionPendingAfterPlayback = false }
    }

    // Non-forced, so it returns at once when speech is already READY. The first attempt waits
    // SPEECH_RETRY_INITIAL_DELAY_MILLIS.
    suspend fun recoverSpeechWithBackoff() {
        scheduleSpeechInitialization(force = false, initialDelayMillis = SPEECH_RETRY_INITIAL_DELAY_MILLIS)
    }

    // All state is cleared in one lock hold, then cleanup runs outside it. The queued claim is
    // discarded first. The active playback is cancelled with its claim discarded, or, when nothing
    // plays, the coordinator is simply stopped. Finally the session job is cancelled, which also
    // ends the collector and speech recovery.
    suspend fun stop() {
        val stopped =
            stateMutex.withLock {
                generation += 1
                active = false
                latestMotion = null
                latestSnapshot = null
                mutedUntil = null
                val stopped = StoppedPipeline(activePlayback, queuedPlayback, sessionJob)
                activePlayback = null
                queuedPlayback = null
                sessionJob = null
                speechRecoveryJob = null
                decisionPendingAfterPlayback = false
                retryableFailures.clear()
                stopped
            }
        completeIfPresent(stopped.queued?.claim, AnnouncementOutcome.DISCARDED)
        if (stopped.playback == null) {
            stopAudioCoordinator()
        } else {
            cancelPlayback(stopped.playback, AnnouncementOutcome.DISCARDED)
        }
        stopped.sessionJob?.cancel()
        // NonCancellable lets the wait run even if the caller is being cancelled. The join is
        // bounded by CANCELLATION_TIMEOUT_MILLIS, and a timeout is recorded instead of thrown.
        withContext(NonCancellable) {
            try {
                withTimeout(CANCELLATION_TIMEOUT_MILLIS) {
                    stopped.sessionJob?.join()
                    stopped.playback?.task?.join()
                }
            } catch (throwable: TimeoutCancellationException) {
                terminalStore.record(DomainError.Unexpected(PIPELINE_JOB_STOP_TIMEOUT_CONTEXT))
            }
        }
        // Reset only after the bounded wait, so claims settled by coroutines finishing within it
        // reach engines that still hold them.
        announcementEngine.reset()
        currentSpeedLimitAnnouncementEngine.reset()
        overspeedAnnouncementEngine.reset()
        safetyZoneAnnouncementEngine.reset()
        releaseAnnouncementEngine.reset()
    }

    /**
     * Records an already accepted preference snapshot and invalidates playback when announcement
     * inputs changed.
     */
    suspend fun updatePreferences(updated: UserPreferences) {
        // Returning inside withLock leaves updatePreferences entirely, so an inactive session or
        // equal preferences change nothing.
        val update = stateMutex.withLock {
            val previous = preferences
            if (!active || previous == updated) return
            preferences = updated
            val speechConfigurationChanged = previous.speechConfigurationDiffersFrom(updated)
            val invalidatesAnnouncement = previous.announcementInputsDifferFrom(updated)
            PreferenceUpdate(
                playback = if (invalidatesAnnouncement) {
                    // Only announcement-input changes bump generation and take the playback and
                    // queued slots. Speech-only changes leave audio playing.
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
        // Cancellation runs outside the lock because it suspends while waiting for audio to stop.
        cancelPlayback(update.playback, AnnouncementOutcome.DISCARDED)
        completeIfPresent(update.queued?.claim, AnnouncementOutcome.DISCARDED)
        // force bypasses the READY shortcut. If a recovery job is already running, this request is
        // dropped; that job reads the stored preferences again on each attempt.
        if (update.shouldInitializeSpeech) scheduleSpeechInitialization(force = true, initialDelayMillis = 0L)
    }

    /**
     * Initializes the speech engine with the preferred language, rate and voice and reports
     * whether the engine ended up READY.
     */
    private suspend fun initializeSpeech(preferences: UserPreferences): Boolean {
        // Readiness is read from the state flow right after initialize returns. The
        // CancellationException catch must come first because that type extends
        // IllegalStateException; otherwise cancellation would be swallowed as a failed
        // initialization. Any other exception type propagates.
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
        // The scope is built on the session job, so stop cancels a pending recovery along with
        // everything else.
        val recovery = stateMutex.withLock {
            if (!active || (!force && speechEngine.state.value == SpeechEngineState.READY)) return
            if (speechRecoveryJob?.isActive == true) return
            val session = sessionJob ?: return
            val scope = CoroutineScope(ownerScope.coroutineContext + session)
            // lateinit lets the job's own body compare speechRecoveryJob against itself. The job
            // is lazy, so the variable and the field are both assigned before the body can run.
            lateinit var job: Job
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
        // Started only after the lock is released, because the job's final step takes stateMutex.
        recovery.start()
    }

    private suspend fun runSpeechRecovery(
        force: Boolean,
        initialDelayMillis: Long,
    ) {
        var delayMs = initialDelayMillis
        // Makes up to SPEECH_RETRY_MAX_ATTEMPTS (5) attempts. Starting at 1000 ms, the waits
        // before each attempt are 1000, 2000, 4000, 8000 and 16000 ms. Starting at 0, they are 0,
        // 1000, 2000, 4000 and 8000 ms.
        for (attempt in 0 until SPEECH_RETRY_MAX_ATTEMPTS) {
            if (delayMs > 0) {
                delay(delayMs)
            }
            // Rechecked before each attempt, so stop or a READY engine (when not forced) ends
            // recovery. The latest stored preferences are used for the attempt.
            val request = stateMutex.withLock {
                if (
                    !active ||
                    !force && speechEngine.state.value == SpeechEngineState.READY
                ) {
                    return
                }
                preferences
            }
            if (initializeSpeech(request)) {
                return
            }
            delayMs = nextSpeechRetryDelay(attempt, delayMs)
        }
    }

    private fun nextSpeechRetryDelay(
        attempt: Int,
        currentDelayMs: Long,
    ): Long = when {
        // Doubling zero stays zero, so a forced run that started without delay switches to the
        // initial delay here. Otherwise the delay doubles and is capped at 16000 ms, so 16000
        // becomes 32000 capped to 16000.
        attempt == 0 && currentDelayMs == 0L -> SPEECH_RETRY_INITIAL_DELAY_MILLIS
        else -> (currentDelayMs * SPEECH_RETRY_BACKOFF_MULTIPLIER).coerceAtMost(SPEECH_RETRY_MAX_DELAY_MILLIS)
    }

    // Captures motion, preferences, time and generation in one lock hold, so every engine in this
    // decision sees one consistent input.
    private suspend fun captureDecisionInput(): DecisionInput? = stateMutex.withLock {
        val motion = latestMotion
        val readyToSpeak =
            active &&
                preferences.voiceAnnouncementsEnabled &&
                speechEngine.state.value == SpeechEngineState.READY
        if (!readyToSpeak || motion == null) {
            return@withLock null
        }
        DecisionInput(
            generation = generation,
            motion = motion,
            preferences = preferences,
            now = clock.now(),
        )
    }

    private suspend fun schedulePlayback(
        input: DecisionInput,
        claim: PlaybackClaim,
        announcement: Announcement,
        following: QueuedPlayback? = null
    ) {
        // If the session ended or moved on since the decision, no scope is created, and the claim
        // and its follow-up are completed as RETRYABLE_FAILURE.
        val playbackScope = stateMutex.withLock {
            // The child scope is bound to the current session job and is only created
            // while the session is still active for this generation.
            val session = sessionJob
            if (active && generation == input.generation && session != null) {
                CoroutineScope(ownerScope.coroutineContext + session)
            } else {
                null
            }
        }
        if (playbackScope == null) {
            complete(claim, AnnouncementOutcome.RETRYABLE_FAILURE)
            completeIfPresent(following?.claim, AnnouncementOutcome.RETRYABLE_FAILURE)
            return
        }
        // Shared between the coordinator's onSpeechStarted callback and the deferral, outcome and
        // failure paths, which read it from other coroutines.
        val speechStarted = AtomicBoolean(false)
        lateinit var playback: ActivePlayback
        // The job body needs the ActivePlayback that itself holds the job. It is therefore created
        // lazily and playback is assigned before anything can start it.
        val job = playbackScope.async(start = CoroutineStart.LAZY) {
            executePlayback(playback)
        }
        playback = ActivePlayback(
            generation = input.generation,
            claim = claim,
            announcement = announcement,
            behavior = input.preferences.audioBehavior,
            speechStarted = speechStarted,
            task = job
        )

        // Register the playback under the state lock first; the lazy job is only started afterwards.
        val registration = stateMutex.withLock {
            val nowInstant = clock.now()
            val muted = mutedUntil?.isAfter(nowInstant) == true
            // Checks run in order: stale generation, then mute (DISCARDED), then speech not READY,
            // then busy. For example, a muted session with speech not ready still yields MUTED.
            when {
                !active || generation != input.generation -> PlaybackRegistration.INVALIDATED
                muted -> PlaybackRegistration.MUTED
                speechEngine.state.value != SpeechEngineState.READY -> PlaybackRegistration.INVALIDATED
                // A busy slot refuses the newcomer with RETRYABLE_FAILURE; it does not replace or
                // queue behind the current playback.
                activePlayback != null || queuedPlayback != null -> {
                    decisionPendingAfterPlayback = true
                    PlaybackRegistration.BUSY

                }

                else -> {
                    activePlayback = playback
                    queuedPlayback = following
                    PlaybackRegistration.ACCEPTED
                }
            }
        }

        handlePlaybackRegistration(registration, job, claim, following)
    }

    // Refused jobs are cancelled before they ever start, so executePlayback and its finally block
    // never run for them. Their claims are settled here instead.
    private fun handlePlaybackRegistration(
        registration: PlaybackRegistration,
        job: Deferred<Unit>,
        claim: PlaybackClaim,
        following: QueuedPlayback?
    ) {
        when (registration) {
            PlaybackRegistration.ACCEPTED -> {
                job.start()
            }
            PlaybackRegistration.MUTED -> {
                complete(claim, AnnouncementOutcome.DISCARDED)
                completeIfPresent(following?.claim, AnnouncementOutcome.DISCARDED)
                job.cancel()
            }
            PlaybackRegistration.INVALIDATED,
            PlaybackRegistration.BUSY -> {
                complete(claim, AnnouncementOutcome.RETRYABLE_FAILURE)
                completeIfPresent(
                    following?.claim,
                    AnnouncementOutcome.RETRYABLE_FAILURE
                )
                job.cancel()
            }
        }
    }

    // Announces one playback and records its outcome, then hands control to the next
    // queued playback or to the latest snapshot.
    private suspend fun executePlayback(playback: ActivePlayback) {
        var continuation = PlaybackContinuation()
        try {
            try {
                // validateBeforeSpeech lets the coordinator run the full revalidation, and
                // onSpeechStarted marks the point after which no retry is allowed.
                val result = audioAnnouncementCoordinator.announce(
                    announcement = playback.announcement,
                    behavior = playback.behavior,
                    validateBeforeSpeech = { revalidate(playback) },
                    onSpeechStarted = { playback.speechStarted.set(true) },
                )
                val outcome = resolveOutcome(playback, result)
                complete(playback.claim, outcome)
                // Any settled outcome other than a retryable failure frees the retry budget for
                // this key.
                if (outcome != AnnouncementOutcome.RETRYABLE_FAILURE) {
                    clearRetry(playback)
                }
                // The repository records only completed announcements whose session generation is
                // still current.
                if (result == AudioAnnouncementResult.Completed && isActiveGeneration(playback.generation)) {
                    repository.recordAnnouncement(playback.announcement)
                }
            } catch (error: CancellationException) {
                if (playback.speechStarted.get()) complete(playback.claim, AnnouncementOutcome.DISCARDED)
                throw error
            } catch (error: IllegalArgumentException) {
                completeFailedTransaction(playback)
            } catch (error: IllegalStateException) {
                completeFailedTransaction(playback)
            } catch (error: SecurityException) {
                completeFailedTransaction(playback)
            }
        } finally {
            // Runs on every exit, including cancellation, so the playback slot is always released
            // and the queued follow-up is always either kept or discarded.
            continuation = stateMutex.withLock {
                if (activePlayback === playback) activePlayback = null
                decisionPendingAfterPlayback = false
                val queued = queuedPlayback.also { queuedPlayback = null }
                // Continue with the queued playback only while still active and in the same
                // generation; otherwise discard it.
                if (active && queued != null && queued.input?.generation == generation) {
                    PlaybackContinuation(queued = queued)
                } else {
                    if (queued != null) complete(queued.claim, AnnouncementOutcome.DISCARDED)
                    PlaybackContinuation(snapshot = latestSnapshot.takeIf { active })
                }
            }
        }

        // Reached only when no exception escaped, so a cancelled playback never starts its
        // follow-up or re-decides.
        val queued = continuation.queued
        if (queued == null) {
            // Re-enters onSnapshot from the playback coroutine, taking snapshotMutex after
            // stateMutex has been released.
            continuation.snapshot?.let { onSnapshot(it) }
            return
        }
        // The follow-up keeps its original input, so schedulePlayback rechecks generation, mute
        // and readiness before it plays.
        schedulePlayback(
            input = queued.input,
            claim = queued.claim,
            announcement = queued.announcement,
        )
    }

    /**
     * Settles a failed playback. A retry is only reserved when speech never started;
     * otherwise the playback is discarded. The failure is always recorded.
     */
    private suspend fun completeFailedTransaction(playback: ActivePlayback) {
        // A first failure before speech reserves a retry; a second failure for the same key is
        // discarded and its retry entry cleared.
        val outcome = when {
            playback.speechStarted.get() -> AnnouncementOutcome.DISCARDED
            reserveRetry(playback) -> AnnouncementOutcome.RETRYABLE_FAILURE
            else -> AnnouncementOutcome.DISCARDED
        }
        complete(playback.claim, outcome)
        if (outcome != AnnouncementOutcome.RETRYABLE_FAILURE) clearRetry(playback)
        // Recorded for every failed transaction, whether or not a retry was reserved.
        terminalStore.record(DomainError.Unexpected(AUDIO_TRANSACTION_ERROR_CONTEXT))
    }

    /**
     * Distinguishes retryable startup failures from completed or unsafe outcomes. Once
     * speech has started, the transaction always ends without replay.
     */
    private suspend fun resolveOutcome(
        playback: ActivePlayback,
        result: AudioAnnouncementResult,
    ): AnnouncementOutcome = when {
        // Checks run in order, so a Completed result wins even when speech had started. Once
        // speech started, the result is discarded. A failure before speech whose claim still
        // revalidates gets one RETRYABLE_FAILURE, and the next such failure is DISCARDED.
        result == AudioAnnouncementResult.Completed -> AnnouncementOutcome.COMPLETED
        result.speechStarted || playback.speechStarted.get() -> AnnouncementOutcome.DISCARDED
        result == AudioAnnouncementResult.Invalidated -> AnnouncementOutcome.DISCARDED
        !revalidate(playback) -> AnnouncementOutcome.DISCARDED
        reserveRetry(playback) -> AnnouncementOutcome.RETRYABLE_FAILURE
        else -> AnnouncementOutcome.DISCARDED
    }

    // Allows a single retry per announcement key.
    private suspend fun reserveRetry(playback: ActivePlayback): Boolean = stateMutex.withLock {
        // With MAX_RETRYABLE_FAILURES at 1, the first call sees 0, stores 1 and returns true; a
        // second call sees 1 and returns false.
        val key = retryKey(playback)
        val attempts = retryableFailures[key] ?: 0
        if (attempts >= MAX_RETRYABLE_FAILURES) {
            false
        } else {
            retryableFailures[key] = attempts + 1
            true
        }
    }

    private suspend fun clearRetry(playback: ActivePlayback) {
        stateMutex.withLock { retryableFailures.remove(retryKey(playback)) }
    }

    // Overspeed keys use only the target limit, so overspeed claims aimed at one limit share a
    // budget, and a missing limit yields the literal text null. Current-limit keys fall back to
    // the announcement id when there is no target, for example current:50 for a 50 km/h target.
    private fun retryKey(playback: ActivePlayback): String = when (val claim = playback.claim) {
        is PlaybackClaim.SpeedLimitChange -> claim.identity.stableId
        is PlaybackClaim.Release -> "release:${claim.identity.stableId}"
        is PlaybackClaim.CurrentSpeedLimit -> "current:${playback.announcement.targetSpeedLimit?.kilometersPerHour ?: playback.announcement.id}"
        is PlaybackClaim.Overspeed -> "overspeed:${playback.announcement.targetSpeedLimit?.kilometersPerHour}"
        is PlaybackClaim.SafetyZone -> "safety-zone:${claim.zoneId}"
    }

    /**
     * Checks under the state lock that the playback is still current and speech is
     * allowed, then asks the matching engine whether the claim still holds.
     */
    private suspend fun revalidate(playback: ActivePlayback): Boolean {
        // Any stale generation, missing motion or snapshot, active mute, voice off or non-READY
        // speech rejects the claim without consulting an engine.
        val input = stateMutex.withLock {
            val motion = latestMotion
            val snapshot = latestSnapshot
            val now = clock.now()
            val muted = mutedUntil?.isAfter(now) == true
            if (
                !active ||
                generation != playback.generation ||
                motion == null ||
                snapshot == null ||
                muted ||
                !preferences.voiceAnnouncementsEnabled ||
                speechEngine.state.value != SpeechEngineState.READY
            ) {
                return@withLock null
            }
            RevalidationInput(motion, snapshot, preferences, now)
        } ?: return false
        return when (val claim = playback.claim) {
            is PlaybackClaim.SpeedLimitChange -> announcementEngine.revalidateClaim(
                identity = claim.identity,
                motion = input.motion,
                snapshot = input.snapshot,
                preferences = input.preferences.toAnnouncementPreferences(),
                now = input.now,
            )

            is PlaybackClaim.Release -> releaseAnnouncementEngine.revalidate(
                identity = claim.identity,
                snapshot = input.snapshot,
            )

            is PlaybackClaim.CurrentSpeedLimit -> currentSpeedLimitAnnouncementEngine.revalidate(
                claimId = claim.claimId,
                snapshot = input.snapshot,
                preferences = input.preferences.toAnnouncementPreferences(),
            )

            is PlaybackClaim.Overspeed -> overspeedAnnouncementEngine.revalidate(
                claimId = claim.claimId,
                snapshot = input.snapshot,
                preferences = input.preferences.toAnnouncementPreferences(),
            )

            is PlaybackClaim.SafetyZone -> safetyZoneAnnouncementEngine.revalidate(
                zoneId = claim.zoneId,
                snapshot = input.snapshot,
                preferences = input.preferences.toAnnouncementPreferences(),
            )
        }
    }

    private suspend fun detachPlayback(playback: ActivePlayback) {
        stateMutex.withLock {
            // The generation bump makes the detached playback's follow-up, and any decision still
            // in flight, stale.
            if (activePlayback == playback) {
                activePlayback = null
                generation += 1
            }
        }
    }

    // Read before recording, so a completion that races stop or mute is not persisted.
    private suspend fun isActiveGeneration(expectedGeneration: Long): Boolean = stateMutex.withLock {
        active && generation == expectedGeneration
    }

    private suspend fun cancelPlayback(playback: ActivePlayback?, outcome: AnnouncementOutcome) {
        if (playback == null) return
        // The claim is settled with the caller's outcome before cancelling, so executePlayback's
        // cancellation catch only re-settles it when speech had started.
        complete(playback.claim, outcome)
        playback.task.cancel(CancellationException(PIPELINE_STOP_REASON))
        // Waits, even when cancelled, for playback to stop; failures are recorded in the terminal store.
        withContext(NonCancellable) {
            try {
                withTimeout(AUDIO_STOP_TIMEOUT_MILLIS) {
                    awaitPlaybackStop(playback)
                }
            } catch (error: TimeoutCancellationException) {
                terminalStore.record(DomainError.Unexpected(AUDIO_STOP_TIMEOUT_CONTEXT))
            } catch (error: IllegalArgumentException) {
                terminalStore.record(DomainError.Unexpected(AUDIO_STOP_ERROR_CONTEXT))
            } catch (error: IllegalStateException) {
                terminalStore.record(DomainError.Unexpected(AUDIO_STOP_ERROR_CONTEXT))
            } catch (error: SecurityException) {
                terminalStore.record(DomainError.Unexpected(AUDIO_STOP_ERROR_CONTEXT))
            }
        }
    }

    // Non-suspending, so it can be called while stateMutex is held, as in executePlayback's
    // finally block.
    private fun complete(claim: PlaybackClaim, outcome: AnnouncementOutcome) {
        when (claim) {
            is PlaybackClaim.SpeedLimitChange -> announcementEngine.completeAnnouncement(claim.identity, outcome)
            is PlaybackClaim.Release -> releaseAnnouncementEngine.complete(claim.identity, outcome)
            is PlaybackClaim.CurrentSpeedLimit -> currentSpeedLimitAnnouncementEngine.complete(claim.claimId, outcome)
            is PlaybackClaim.Overspeed -> overspeedAnnouncementEngine.complete(claim.claimId, outcome)
            is PlaybackClaim.SafetyZone -> safetyZoneAnnouncementEngine.complete(claim.zoneId, outcome)
        }
    }

    private fun completeIfPresent(claim: PlaybackClaim?, outcome: AnnouncementOutcome) {
        if (claim != null) {
            complete(claim, outcome)
        }
    }

    // Used by stop when no playback is registered. It applies the same time bound and error
    // recording as cancelPlayback.
    private suspend fun stopAudioCoordinator() {
        withContext(NonCancellable) {
            try {
                withTimeout(AUDIO_STOP_TIMEOUT_MILLIS) {
                    awaitAudioCoordinatorStop()
                }
            } catch (error: TimeoutCancellationException) {
                terminalStore.record(DomainError.Unexpected(AUDIO_STOP_TIMEOUT_CONTEXT))
            } catch (error: IllegalArgumentException) {
                terminalStore.record(DomainError.Unexpected(AUDIO_STOP_ERROR_CONTEXT))
            } catch (error: IllegalStateException) {
                terminalStore.record(DomainError.Unexpected(AUDIO_STOP_ERROR_CONTEXT))
            } catch (error: SecurityException) {
                terminalStore.record(DomainError.Unexpected(AUDIO_STOP_ERROR_CONTEXT))
            }
        }
    }

    private suspend fun awaitPlaybackStop(playback: ActivePlayback) {
        // The coordinator is stopped first so audio halts. cancelAndJoin then waits for the
        // playback job to finish; cancelling an already cancelled job has no further effect.
        audioAnnouncementCoordinator.stop()
        playback.task.cancelAndJoin()
    }

    private suspend fun awaitAudioCoordinatorStop() {
        audioAnnouncementCoordinator.stop()
    }

    // Compared by identity (===) in most places. speechStarted and task are reference objects, so
    // copies share them.
    private data class ActivePlayback(
        val generation: Long,
        val claim: PlaybackClaim,
        val announcement: Announcement,
        val behavior: AudioBehavior,
        val speechStarted: AtomicBoolean,
        val task: Deferred<Unit>,
    )

    private data class CurrentLimitInput(
        val preferences: AnnouncementPreferences,
        val now: Instant,
    )

    // Also stored inside QueuedPlayback, so a follow-up remembers the generation and preferences
    // of the decision that produced it.
    private data class DecisionInput(
        val generation: Long,
        val motion: VehicleMotion,
        val preferences: UserPreferences,
        val now: Instant,
    )

    // One variant per engine. The variant selects which engine is called in complete, revalidate
    // and retryKey.
    private sealed interface PlaybackClaim {
        data class CurrentSpeedLimit(
            val claimId: Long,
        ) : PlaybackClaim

        data class Overspeed(
            val claimId: Long,
        ) : PlaybackClaim

        data class Release(
            val identity: AnnouncementIdentity,
        ) : PlaybackClaim

        data class SafetyZone(
            val zoneId: String,
        ) : PlaybackClaim

        data class SpeedLimitChange(
            val identity: AnnouncementIdentity,
        ) : PlaybackClaim
    }

    // Both null means the playback ends with nothing further to run. queued takes precedence over
    // snapshot.
    private data class PlaybackContinuation(
        val queued: QueuedPlayback? = null,
        val snapshot: SpeedLimitSnapshot? = null,
    )

    // ACCEPTED starts the job. MUTED discards the claims. INVALIDATED and BUSY complete them as
    // RETRYABLE_FAILURE.
    private enum class PlaybackRegistration {
        ACCEPTED,
        MUTED,
        INVALIDATED,
        BUSY,
    }

    private data class QueuedPlayback(
        val input: DecisionInput,
        val claim: PlaybackClaim,
        val announcement: Announcement,
    )

    // Carries the slots taken out under the lock, so muteNow can cancel them after releasing it.
    private data class PipelineCancellation(
        val playback: ActivePlayback?,
        val queued: QueuedPlayback?,
    )

    private data class PreferenceUpdate(
        val playback: ActivePlayback?,
        val queued: QueuedPlayback?,
        val shouldInitializeSpeech: Boolean,
    )

    private data class RevalidationInput(
        val motion: VehicleMotion,
        val snapshot: SpeedLimitSnapshot,
        val preferences: UserPreferences,
        val now: Instant,
    )

    // Captured in the same lock hold that clears the fields, so stop works on exactly the
    // playback, follow-up and job that were current.
    private data class StoppedPipeline(
        val playback: ActivePlayback?,
        val queued: QueuedPlayback?,
        val sessionJob: Job?,
    )

    private companion object {
        const val AUDIO_STOP_ERROR_CONTEXT = "audio_announcement_stop"
        const val AUDIO_STOP_TIMEOUT_CONTEXT = "audio_announcement_stop_timeout"
        /**
         * Bounds each wait for audio to stop at three seconds before a timeout is recorded.
         */
        const val AUDIO_STOP_TIMEOUT_MILLIS = 3000L
        const val CANCELLATION_TIMEOUT_MILLIS = 3_000L
        const val AUDIO_TRANSACTION_ERROR_CONTEXT = "audio_announcement_transaction"
        /**
         * Read by reserveRetry; one retry per key before a failure is discarded.
         */
        const val MAX_RETRYABLE_FAILURES = 1
        const val PIPELINE_JOB_STOP_TIMEOUT_CONTEXT = "announcement_pipeline_job_stop_timeout"
        const val PIPELINE_JOB_STOP_TIMEOUT_MILLIS = 3000L
        const val PIPELINE_STOP_REASON = "Driving announcement pipeline stopped"
        const val SPEECH_RETRY_BACKOFF_MULTIPLIER = 2
        const val SPEECH_RETRY_INITIAL_DELAY_MILLIS = 1000L
        const val SPEECH_RETRY_MAX_ATTEMPTS = 5
        const val SPEECH_RETRY_MAX_DELAY_MILLIS = 16000L

        /**
         * Motion is stored only for these qualities, and quality updates apply only when they stay
         * within this set.
         */
        val USABLE_LOCATION_QUALITIES = setOf(LocationQuality.GOOD, LocationQuality.REDUCED)
    }
}
