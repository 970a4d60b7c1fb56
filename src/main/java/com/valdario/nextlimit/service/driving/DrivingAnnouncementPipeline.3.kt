package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementDecision
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementDecision
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementDecision
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementDecision
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementDecision
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DrivingAnnouncementPipeline @Inject internal constructor(
    private val announcementEngine: SpeedAnnouncementEngine,
    private val currentSpeedLimitAnnouncementEngine: CurrentSpeedLimitAnnouncementEngine,
    private val overspeedAnnouncementEngine: OverspeedAnnouncementEngine,
    private val safetyZoneAnnouncementEngine: SafetyZoneAnnouncementEngine,
    private val releaseAnnouncementEngine: ReleaseAnnouncementEngine,
) {
    /**
     * All engines receive the same captured now, so their decisions agree on time within one call.
     */
    private suspend fun scheduleNextAnnouncement(snapshot: SpeedLimitSnapshot) {
        // Nothing is scheduled when no decision input is available.
        val input = captureDecisionInput() ?: return
        // One converted preference set is shared by all engines so they judge against the same
        // settings.
        val announcementPreferences = input.preferences.toAnnouncementPreferences()
        val currentSpeedLimitDecision = currentSpeedLimitAnnouncementEngine.decide(
            snapshot = snapshot,
            preferences = announcementPreferences,
            now = input.now,
        )
        // Evaluated before the current-limit check because its result is needed either way: as the
        // follow-up in the current-limit branch, or as the next candidate otherwise.
        val debugAnnouncementDecision = announcementEngine.decide(
            motion = input.motion,
            snapshot = snapshot,
            preferences = announcementPreferences,
            now = input.now,
        )
        // Current active speed limit wins scheduling priority whenever it is eligible.
        if (currentSpeedLimitDecision is CurrentSpeedLimitAnnouncementDecision.Announce) {
            // A pending speed-limit-change announcement is not dropped: it is queued to play after
            // the current-limit one, or null when the change engine did not decide to announce.
            val schedulerAnnouncement = debugAnnouncementDecision.toQueuedPlayback(input)
            schedulePlayback(
                input = input,
                claim = PlaybackClaim.CurrentSpeedLimit(currentSpeedLimitDecision.claimId),
                announcement = currentSpeedLimitDecision.announcement,
                following = schedulerAnnouncement,
            )
            return
        }

        // When no current-limit announcement is due, a speed-limit change comes first; the
        // remaining engines are only consulted when it does not announce.
        when (debugAnnouncementDecision) {
            is AnnouncementDecision.Announce -> {
                schedulePlayback(
                    input = input,
                    claim = PlaybackClaim.SpeedLimitChange(debugAnnouncementDecision.identity),
                    announcement = debugAnnouncementDecision.announcement,
                )
            }

            else -> {
                // Safety zones outrank overspeed and release; each later engine is only asked when
                // every earlier one declined, so at most one playback is scheduled per call.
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

                // Release is the lowest priority and, unlike the others, is given only the speech
                // language rather than the full announcement preferences.
                val releaseDecision = releaseAnnouncementEngine.decide(
                    snapshot = snapshot,
                    speechLanguage = input.preferences.speechLanguage,
                    now = input.now,
                )
                // If no engine announces, this call schedules nothing.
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

    /**
     * Maps only an Announce decision to a queued playback with a speed-limit-change claim; any
     * other decision yields null.
     */
    private fun AnnouncementDecision.toQueuedPlayback(input: DecisionInput): QueuedPlayback? {
        return (this as? AnnouncementDecision.Announce)?.let { announcement ->
            QueuedPlayback(
                input = input,
                claim = PlaybackClaim.SpeedLimitChange(announcement.identity),
                announcement = announcement.announcement,
            )
        }
    }
}
