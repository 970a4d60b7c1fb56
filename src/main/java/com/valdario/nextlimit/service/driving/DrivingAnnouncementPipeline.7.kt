package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.SpeechEngineState
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-session state below is read and written only under stateMutex.
 */
@Singleton
class DrivingAnnouncementPipeline(
    private val speechEngine: SpeechEngine,
    private val clock: Clock,
    private val ownerScope: CoroutineScope,
    private val stateMutex: Mutex
) {
    private var active: Boolean = false
    private var generation: Long = 0L
    private var mutedUntil: Instant? = null
    private var sessionJob: Job? = null
    private var queuedPlayback: QueuedPlayback? = null
    private var activePlayback: ActivePlayback? = null
    private var decisionPendingAfterPlayback: Boolean = false

    private enum class PlaybackRegistration {
        ACCEPTED,
        MUTED,
        INVALIDATED,
        BUSY
    }

    private suspend fun schedulePlayback(
        input: DecisionInput,
        claim: PlaybackClaim,
        announcement: Announcement,
        following: QueuedPlayback? = null
    ) {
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
        // No active session for this generation, so both the claim and any following claim are
        // completed as retryable instead of being left open.
        if (playbackScope == null) {
            complete(claim, AnnouncementOutcome.RETRYABLE_FAILURE)
            completeIfPresent(following?.claim, AnnouncementOutcome.RETRYABLE_FAILURE)
            return
        }
        val speechStarted = AtomicBoolean(false)
        lateinit var playback: ActivePlayback
        // The job is created lazily so it cannot run before the ActivePlayback it reads has been
        // assigned and registered below.
        val job = playbackScope.async(start = CoroutineStart.LAZY) {
            executePlayback(playback)
        }
        playback = ActivePlayback(
            generation = input.generation,
            claim = claim,
            announcement = announcement,
            audioBehavior = input.preferences.audioBehavior,
            speechStarted = speechStarted,
            job = job
        )

        // Register the playback under the state lock first; the lazy job is only started afterwards.
        val registration = stateMutex.withLock {
            val nowInstant = clock.now()
            // A null mutedUntil, or one not after now, means not muted.
            val muted = mutedUntil?.isAfter(nowInstant) == true
            when {
                // The generation is re-checked because the session may have stopped or restarted
                // while the lock was released between the two critical sections.
                !active || generation != input.generation -> PlaybackRegistration.INVALIDATED
                muted -> PlaybackRegistration.MUTED
                speechEngine.state.value != SpeechEngineState.READY -> PlaybackRegistration.INVALIDATED
                // Only one playback may be registered at a time; a busy pipeline flags a follow-up
                // decision for when the current playback ends and reports this one as retryable.
                activePlayback != null || queuedPlayback != null -> {
                    decisionPendingAfterPlayback = true
                    PlaybackRegistration.BUSY

                }

                else -> {
                    activePlayback = playback
                    // The following playback is queued only together with an accepted playback, so
                    // a rejected registration never leaves it queued.
                    queuedPlayback = following
                    PlaybackRegistration.ACCEPTED
                }
            }
        }

        handlePlaybackRegistration(registration, job, claim, following)
    }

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
            // Muted announcements are discarded rather than retried; the unstarted job is
            // cancelled so it never runs.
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
}
