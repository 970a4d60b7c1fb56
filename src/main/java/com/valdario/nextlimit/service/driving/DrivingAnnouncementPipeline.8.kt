package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DrivingAnnouncementPipeline(
    private val repository: DriveSessionRepository,
    private val audioAnnouncementCoordinator: AudioAnnouncementCoordinator,
    private val stateMutex: Mutex,
) {

    private var active: Boolean = false
    private var generation: Long = 0L
    private var latestSnapshot: SpeedLimitSnapshot? = null
    private var activePlayback: ActivePlayback? = null
    private var decisionPendingAfterPlayback: Boolean = false
    private var queuedPlayback: QueuedPlayback? = null

    // Announces one playback and records its outcome, then hands control to the next
    // queued playback or to the latest snapshot.
    private suspend fun executePlayback(playback: ActivePlayback) {
        var continuation = PlaybackContinuation()
        try {
            try {
                val result = audioAnnouncementCoordinator.announce(
                    announcement = playback.announcement,
                    behavior = playback.behavior,
                    currentRestriction = { revalidate(playback) },
                    onSpeechStarted = { playback.speechStarted.set(true) },
                )
                val outcome = resolveOutcome(playback, result)
                complete(playback.claim, outcome)
                // A retryable failure keeps its retry state so a later attempt can use it; every
                // other outcome clears it.
                if (outcome != AnnouncementOutcome.RETRYABLE_FAILURE) {
                    clearRetry(playback)
                }
                // Only a completed announcement is recorded, and only if no stop or restart has
                // moved the generation on since this playback was scheduled.
                if (result == AudioAnnouncementResult.Completed && isActiveGeneration(playback.generation)) {
                    repository.recordAnnouncement(playback.announcement)
                }
            } catch (error: CancellationException) {
                // A cancelled playback is completed as discarded only once speech has started;
                // before that its claim is left as it was and the cancellation is rethrown.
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
            // The state mutex is taken only after the announce call has returned or thrown, so the
            // speech itself never runs under the lock; clearing activePlayback uses identity so a
            // newer playback that replaced this one is left in place.
            continuation = stateMutex.withLock {
                if (activePlayback === playback) activePlayback = null
                decisionPendingAfterPlayback = false
                // The queued slot is emptied in every case, so a queued playback is either
                // continued or discarded, never both.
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

        // The continuation is acted on outside the lock, so onSnapshot and schedulePlayback may
        // take the mutex again.
        val queued = continuation.queued
        if (queued == null) {
            continuation.snapshot?.let { onSnapshot(it) }
            return
        }
        schedulePlayback(
            input = queued.input,
            claim = queued.claim,
            announcement = queued.announcement,
        )
    }

}
