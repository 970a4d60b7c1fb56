package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Duration
import java.time.Instant
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@Singleton
class DrivingAnnouncementPipeline internal constructor(
    private val announcementEngine: SpeedAnnouncementEngine,
    private val currentSpeedLimitAnnouncementEngine: CurrentSpeedLimitAnnouncementEngine,
    private val overspeedAnnouncementEngine: OverspeedAnnouncementEngine,
    private val safetyZoneAnnouncementEngine: SafetyZoneAnnouncementEngine,
    private val releaseAnnouncementEngine: ReleaseAnnouncementEngine,
    private val runtimeStore: DrivingSessionRuntimeStore,
    private val terminalStore: DrivingSessionTerminalStore,
    private val clock: Clock,
    private val stateMutex: Mutex,
    private val retryableFailures: MutableMap<String, Int>,
) {
    private var active = false
    private var activePlayback: ActivePlayback? = null
    private var decisionPendingAfterPlayback = false
    private var generation = 0L
    private var latestMotion: VehicleMotion? = null
    private var latestSnapshot: SpeedLimitSnapshot? = null
    private var mutedUntil: Instant? = null
    private var queuedPlayback: QueuedPlayback? = null
    private var sessionJob: Job? = null
    private var speechRecoveryJob: Job? = null

    suspend fun muteNow(duration: Duration): Instant {
        // Zero and negative durations are rejected here, so the returned deadline is always later
        // than the current time.
        require(!duration.isNegative && !duration.isZero) { "Mute duration must be positive" }
        val deadline = clock.now().plus(duration)
        val cancellation =
            stateMutex.withLock {
                // Bumping the generation lets work started under the previous generation recognise
                // that it is stale. The playback and the queue are detached inside the lock, but
                // they are cancelled only after the lock is released.
                generation += 1
                mutedUntil = deadline
                decisionPendingAfterPlayback = false
                val playback = activePlayback
                activePlayback = null
                val queued = queuedPlayback
                queuedPlayback = null
                PipelineCancellation(playback, queued)
            }
        // The mute deadline is already in effect in memory before it is persisted. If persisting
        // throws, the cancelled playback and the queued claim are still finished as DISCARDED
        // before the error propagates, so no claim is left open.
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

    suspend fun invalidate() {
        stateMutex.withLock { decisionPendingAfterPlayback = false }
    }

    suspend fun recoverSpeechWithBackoff() {
        // force = false with a one-second initial delay.
        scheduleSpeechInitialization(force = false, initialDelayMillis = 1_000)
    }

    suspend fun stop() {
        val stopped =
            stateMutex.withLock {
                generation += 1
                active = false
                latestMotion = null
                latestSnapshot = null
                mutedUntil = null
                // Captures the jobs and claims inside the lock and clears every field, so a later
                // start never sees leftovers from this session.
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
        // With no active playback there is nothing to cancel, so the audio coordinator is stopped
        // directly instead.
        if (stopped.playback == null) {
            stopAudioCoordinator()
        } else {
            cancelPlayback(stopped.playback, AnnouncementOutcome.DISCARDED)
        }
        stopped.sessionJob?.cancel()
        // Runs in a non-cancellable context so that a stop issued from a coroutine that is itself
        // being cancelled still waits for the old jobs. The wait is capped at three seconds, and a
        // timeout is only recorded, never rethrown.
        withContext(NonCancellable) {
            try {
                withTimeout(CANCELLATION_TIMEOUT_MILLIS) {
                    stopped.sessionJob?.join()
                    stopped.playback?.job?.join()
                    stopped.queued?.speechInitialization?.join()
                }
            } catch (throwable: TimeoutCancellationException) {
                terminalStore.record(DomainError.Unexpected("announcement_pipeline_job_stop_timeout"))
            }
        }
        // The engines are reset only after the old jobs have finished or the wait has timed out,
        // so a playback that is still winding down cannot write into freshly reset engine state.
        announcementEngine.reset()
        currentSpeedLimitAnnouncementEngine.reset()
        overspeedAnnouncementEngine.reset()
        safetyZoneAnnouncementEngine.reset()
        releaseAnnouncementEngine.reset()
    }

    private companion object {
        const val CANCELLATION_TIMEOUT_MILLIS = 3_000L
    }
}
