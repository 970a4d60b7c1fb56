package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.AnnouncementPreferences
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.UserPreferences
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Singleton
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DrivingAnnouncementPipeline(
    private val announcementEngine: SpeedAnnouncementEngine,
    private val currentSpeedLimitAnnouncementEngine: CurrentSpeedLimitAnnouncementEngine,
    private val overspeedAnnouncementEngine: OverspeedAnnouncementEngine,
    private val safetyZoneAnnouncementEngine: SafetyZoneAnnouncementEngine,
    private val releaseAnnouncementEngine: ReleaseAnnouncementEngine,
    private val terminalStore: DrivingSessionTerminalStore,
) {
    private var active = false
    private var generation = 0L
    private val stateMutex = Mutex()
    private lateinit var preferences: UserPreferences

    /**
     * Work started under an older generation, or after deactivation, reads as stale; both fields
     * are read under the same lock so they are checked together.
     */
    private suspend fun isActiveGeneration(expectedGeneration: Long): Boolean = stateMutex.withLock {
        active && generation == expectedGeneration
    }

    private suspend fun cancelPlayback(playback: ActivePlayback?, outcome: AnnouncementOutcome) {
        // A null playback means nothing is playing, so there is nothing to complete or stop.
        if (playback == null) return
        // The claim is completed with the given outcome before the task is cancelled, so the
        // owning engine learns the result even if stopping never finishes.
        complete(playback.claim, outcome)
        playback.task.cancel(CancellationException("Driving announcement pipeline stopped"))
        // Waits, even when cancelled, for playback to stop; failures are recorded in the terminal store.
        withContext(NonCancellable) {
            try {
                // Playback stop is awaited for at most 3,000 ms; past that a stop timeout is
                // recorded and the call returns instead of blocking shutdown.
                withTimeout(3_000L) {
                    awaitPlaybackStop(playback)
                }
            } catch (error: TimeoutCancellationException) {
                terminalStore.record(DomainError.Unexpected("audio_announcement_stop_timeout"))
            } catch (error: IllegalArgumentException) {
                terminalStore.record(DomainError.Unexpected("audio_announcement_stop"))
            } catch (error: IllegalStateException) {
                terminalStore.record(DomainError.Unexpected("audio_announcement_stop"))
            } catch (error: SecurityException) {
                terminalStore.record(DomainError.Unexpected("audio_announcement_stop"))
            }
        }
    }

    private fun complete(claim: PlaybackClaim, outcome: AnnouncementOutcome) {
        // Each claim kind is routed to the engine that issued it, passing the identifier that
        // engine keys its claims by.
        when (claim) {
            is PlaybackClaim.SpeedLimitChange -> announcementEngine.completeAnnouncement(claim.identity, outcome)
            is PlaybackClaim.Release -> releaseAnnouncementEngine.complete(claim.identity, outcome)
            is PlaybackClaim.CurrentSpeedLimit -> currentSpeedLimitAnnouncementEngine.complete(claim.claimId, outcome)
            is PlaybackClaim.Overspeed -> overspeedAnnouncementEngine.complete(claim.claimId, outcome)
            is PlaybackClaim.SafetyZone -> safetyZoneAnnouncementEngine.complete(claim.zoneId, outcome)
        }
    }

    /**
     * A null claim is a no-op, so callers need not check whether anything was claimed.
     */
    private fun completeIfPresent(claim: PlaybackClaim?, outcome: AnnouncementOutcome) {
        if (claim != null) {
            complete(claim, outcome)
        }
    }

    private suspend fun stopAudioCoordinator() {
        // Runs under NonCancellable so a caller that is itself being cancelled still waits, up to
        // 3,000 ms, for the audio coordinator to stop.
        withContext(NonCancellable) {
            try {
                withTimeout(3_000L) {
                    awaitAudioCoordinatorStop()
                }
            } catch (error: TimeoutCancellationException) {
                terminalStore.record(DomainError.Unexpected("audio_announcement_stop_timeout"))
            } catch (error: IllegalArgumentException) {
                terminalStore.record(DomainError.Unexpected("audio_announcement_stop"))
            } catch (error: IllegalStateException) {
                terminalStore.record(DomainError.Unexpected("audio_announcement_stop"))
            } catch (error: SecurityException) {
                terminalStore.record(DomainError.Unexpected("audio_announcement_stop"))
            }
        }
    }

    /**
     * The generation is kept with the playback so it can be compared against the pipeline's
     * current generation.
     */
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

    private data class DecisionInput(
        val generation: Long,
        val motion: VehicleMotion,
        val preferences: UserPreferences,
        val now: Instant,
    )

    private companion object {
        /**
         * Only GOOD and REDUCED location quality count as usable.
         */
        val USABLE_LOCATION_QUALITIES = setOf(LocationQuality.GOOD, LocationQuality.REDUCED)
    }
}
