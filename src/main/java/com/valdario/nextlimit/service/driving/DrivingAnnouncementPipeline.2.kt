package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.core.model.VehicleLocation
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DrivingAnnouncementPipeline internal constructor(
    private val currentSpeedLimitAnnouncementEngine: CurrentSpeedLimitAnnouncementEngine,
    private val clock: Clock,
    private val snapshotMutex: Mutex,
    private val stateMutex: Mutex,
    private var preferences: UserPreferences,
) {
    private var active = false
    private var activePlayback: ActivePlayback? = null
    private var decisionPendingAfterPlayback = false
    private var latestMotion: VehicleMotion? = null
    private var latestSnapshot: SpeedLimitSnapshot? = null

    /**
     * Motion is kept only when speed is present and quality is GOOD or REDUCED; otherwise the
     * previous motion stays.
     */
    suspend fun onLocation(location: VehicleLocation) {
        val motion = location.speedMetersPerSecond
            ?.takeIf { location.quality in USABLE_LOCATION_QUALITIES }
            ?.let { VehicleMotion(it, location.timestamp, location.quality) }
        stateMutex.withLock {
            if (active && motion != null) latestMotion = motion
        }
    }

    suspend fun onLocationQuality(quality: LocationQuality) {
        stateMutex.withLock {
            if (active && quality in USABLE_LOCATION_QUALITIES) {
                // Only quality is refreshed; speed and timestamp remain from the last usable fix,
                // and nothing happens without one.
                latestMotion = latestMotion?.copy(quality = quality)
            }
        }
    }

    suspend fun onSnapshot(snapshot: SpeedLimitSnapshot) {
        snapshotMutex.withLock {
            observeCurrentSpeedLimit(snapshot)
            // Scheduling runs only when no playback is in progress or the pending one was just
            // discarded, so two announcements never overlap.
            if (!deferUntilActiveSpeechFinishes()) scheduleNextAnnouncement(snapshot)
        }
    }

    /**
     * Engine observation runs outside stateMutex so it does not block location updates; the lock
     * only captures preferences and time consistently.
     */
    private suspend fun observeCurrentSpeedLimit(snapshot: SpeedLimitSnapshot) {
        val input = stateMutex.withLock {
            if (!active) return
            latestSnapshot = snapshot
            CurrentLimitInput(toAnnouncementPreferences(preferences), clock.now())
        }
        currentSpeedLimitAnnouncementEngine.observe(snapshot, input.preferences, input.now)
    }

    /**
     * Returns true when a snapshot must wait for the current playback; the decision is then remade
     * after playback, not for this snapshot.
     */
    private suspend fun deferUntilActiveSpeechFinishes(): Boolean {
        val playback = stateMutex.withLock { activePlayback } ?: return false
        // A playback that has not started speaking and no longer holds is dropped.
        if (!playback.speechStarted.get() && !revalidate(playback)) {
            detachPlayback(playback)
            cancelPlayback(playback, AnnouncementOutcome.DISCARDED)
            return false
        }
        stateMutex.withLock {
            // Identity check skips the flag if playback changed or ended while the lock was
            // released.
            if (activePlayback === playback) decisionPendingAfterPlayback = true
        }
        return true
    }

    companion object {
        private val USABLE_LOCATION_QUALITIES = setOf(LocationQuality.GOOD, LocationQuality.REDUCED)
    }
}
