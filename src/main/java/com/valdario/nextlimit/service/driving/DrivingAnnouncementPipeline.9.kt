package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.UserPreferences
import java.time.Instant
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DrivingAnnouncementPipeline(
    private val announcementEngine: SpeedAnnouncementEngine,
    private val currentSpeedLimitAnnouncementEngine: CurrentSpeedLimitAnnouncementEngine,
    private val overspeedAnnouncementEngine: OverspeedAnnouncementEngine,
    private val safetyZoneAnnouncementEngine: SafetyZoneAnnouncementEngine,
    private val releaseAnnouncementEngine: ReleaseAnnouncementEngine,
    private val speechEngine: SpeechEngine,
    private val terminalStore: DrivingSessionTerminalStore,
    private val clock: Clock,
    private val stateMutex: Mutex,
) {
    private var active = false
    private var generation = 0L
    private var mutedUntil: Instant? = null
    private var latestMotion: VehicleMotion? = null
    private var latestSnapshot: SpeedLimitSnapshot? = null
    private var preferences: UserPreferences = UserPreferences()
    private var activePlayback: ActivePlayback? = null
    private val retryableFailures = mutableMapOf<String, Int>()

    /**
     * Settles a failed playback. A retry is only reserved when speech never started;
     * otherwise the playback is discarded. The failure is always recorded.
     */
    private suspend fun completeFailedTransaction(playback: ActivePlayback) {
        // The started check comes before reserveRetry so that a playback that already spoke never
        // uses up the single retry slot for its key.
        val outcome = when {
            playback.speechStarted.get() -> AnnouncementOutcome.DISCARDED
            reserveRetry(playback) -> AnnouncementOutcome.RETRYABLE_FAILURE
            else -> AnnouncementOutcome.DISCARDED
        }
        complete(playback.claim, outcome)
        // A RETRYABLE_FAILURE keeps its counter so that the next failure for the same key is
        // refused; any other outcome clears the key.
        if (outcome != AnnouncementOutcome.RETRYABLE_FAILURE) clearRetry(playback)
        terminalStore.record(DomainError.Unexpected("audio_announcement_transaction"))
    }

    /**
     * Distinguishes retryable startup failures from completed or unsafe outcomes. Once
     * speech has started, the transaction always ends without replay.
     */
    private suspend fun resolveOutcome(
        playback: ActivePlayback,
        result: AudioAnnouncementResult,
    ): AnnouncementOutcome = when {
        result == AudioAnnouncementResult.Completed -> AnnouncementOutcome.COMPLETED
        // Once speech has started, the outcome is never a retry, even for non-Completed results,
        // so a partly spoken announcement is never replayed.
        result.speechStarted || playback.speechStarted.get() -> AnnouncementOutcome.DISCARDED
        result == AudioAnnouncementResult.Invalidated -> AnnouncementOutcome.DISCARDED
        // Revalidation runs before reserveRetry, so a claim that no longer holds never takes the
        // retry slot.
        !revalidate(playback) -> AnnouncementOutcome.DISCARDED
        reserveRetry(playback) -> AnnouncementOutcome.RETRYABLE_FAILURE
        else -> AnnouncementOutcome.DISCARDED
    }

    // Allows a single retry per announcement key.
    private suspend fun reserveRetry(playback: ActivePlayback): Boolean = stateMutex.withLock {
        val key = retryKey(playback)
        val attempts = retryableFailures[key] ?: 0
        // With the limit at one, the first failure for a key returns true and stores 1, and the
        // second failure returns false.
        if (attempts >= 1) {
            false
        } else {
            retryableFailures[key] = attempts + 1
            true
        }
    }

    private suspend fun clearRetry(playback: ActivePlayback) {
        stateMutex.withLock { retryableFailures.remove(retryKey(playback)) }
    }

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
        // Every field is read in one locked section so the checks and the captured input agree;
        // the engines are then called outside the lock.
        val input = stateMutex.withLock {
            val motion = latestMotion
            val snapshot = latestSnapshot
            val now = clock.now()
            // A null mutedUntil, or one at or before now, means not muted.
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
                // A null result makes revalidate return false: the session is inactive, a newer
                // playback exists, data is missing, speech is muted or disabled, or the engine is
                // not READY.
                return@withLock null
            }
            RevalidationInput(motion, snapshot, preferences, now)
        } ?: return false
        return when (val claim = playback.claim) {
            is PlaybackClaim.SpeedLimitChange -> announcementEngine.revalidateClaim(
                candidateIdentity = claim.identity,
                motion = input.motion,
                snapshot = input.snapshot,
                preferences = input.preferences.toAnnouncementPreferences(),
                timestamp = input.now,
            )

            is PlaybackClaim.Release -> releaseAnnouncementEngine.revalidate(
                candidateIdentity = claim.identity,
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
                claimId = claim.zoneId,
                snapshot = input.snapshot,
                preferences = input.preferences.toAnnouncementPreferences(),
            )
        }
    }

    private suspend fun detachPlayback(playback: ActivePlayback) {
        stateMutex.withLock {
            // Only the playback that is still registered is detached, so a stale playback cannot
            // clear a newer one.
            if (activePlayback == playback) {
                activePlayback = null
                // Raising the generation makes later revalidation fail for any playback started
                // before the detach.
                generation += 1
            }
        }
    }
}
