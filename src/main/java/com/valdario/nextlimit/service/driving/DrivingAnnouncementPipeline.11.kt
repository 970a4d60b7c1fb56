package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementIdentity
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.UserPreferences
import java.time.Instant
import javax.inject.Singleton
import kotlinx.coroutines.Job

/**
 * As a singleton, one instance holds the session job and preferences for every caller in the
 * injection graph.
 */
@Singleton
class DrivingAnnouncementPipeline {
    /**
     * Stays null until a session job is stored.
     */
    private var sessionJob: Job? = null
    /**
     * Stays null until preferences are stored.
     */
    private var preferences: UserPreferences? = null

    /**
     * Each variant is a data class, so two claims of the same variant with equal fields compare
     * equal.
     */
    private interface PlaybackClaim {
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

    /**
     * Both fields default to null, so an empty continuation carries neither a queued playback nor
     * a snapshot.
     */
    private data class PlaybackContinuation(
        val queued: QueuedPlayback? = null,
        val snapshot: SpeedLimitSnapshot? = null,
    )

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

    /**
     * Carries the playback, queued item and job that were held when the pipeline stopped; each may
     * be null.
     */
    private data class StoppedPipeline(
        val playback: ActivePlayback?,
        val queued: QueuedPlayback?,
        val sessionJob: Job?,
    )
}
