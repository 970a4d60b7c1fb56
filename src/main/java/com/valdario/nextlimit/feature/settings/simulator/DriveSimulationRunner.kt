/*
 * Replays a scripted drive through the announcement engine to build the simulator overlay for one
 * moment in that drive. evaluate resets the engine and feeds it every frame up to the clamped
 * time, in order, through decide. Each spoken announcement is marked completed straight away. The
 * overlay then comes from the last replayed frame and the last decision. Because engine state is
 * rebuilt on every call, the result for a given time does not depend on earlier calls.
 */
package com.valdario.nextlimit.feature.settings.simulator

import com.valdario.nextlimit.core.domain.AnnouncementDecision
import com.valdario.nextlimit.core.domain.AnnouncementOutcome
import com.valdario.nextlimit.core.domain.AnnouncementPreferences
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import com.valdario.nextlimit.core.model.SpeedLimit
import javax.inject.Inject

class DriveSimulationRunner @Inject constructor(
    private val announcementEngine: SpeedAnnouncementEngine,
) {
    /**
     * Default preferences are shared by the engine's decisions, the cooldown countdown and the
     * trigger-distance policy, so all three overlay figures agree.
     */
    private val preferences = AnnouncementPreferences()

    fun evaluate(
        scenario: DriveSimulationScenario,
        elapsedMs: Long,
    ): SimulationOverlayUiState {
        // Clamping keeps the time within the scenario, so negative input replays only the zero
        // frame. For frames at 0, 1000 and 2500 ms, elapsedMs 2000 keeps the first two frames.
        // Scenarios always start at zero, so frames is never empty and frames.last() below cannot
        // throw.
        val boundedElapsedMs = elapsedMs.coerceIn(0L, scenario.durationMs)
        val frames = scenario.frames.takeWhile { frame -> frame.elapsedMs <= boundedElapsedMs }
        // Replays every frame up to the requested time from a fresh engine state.
        announcementEngine.reset()

        var latestDecision: SimulationDecisionUiState? = null
        var latestAnnouncementText: String? = null
        var latestAnnouncementMs: Long? = null
        frames.forEach { frame ->
            val decision = decide(frame)
            latestDecision = decision.toUiState()
            if (decision is AnnouncementDecision.Announce) {
                latestAnnouncementText = decision.announcement.text
                latestAnnouncementMs = frame.elapsedMs
                // The engine is told the announcement finished before the next frame is decided,
                // since no speech playback runs in the simulator.
                announcementEngine.completeAnnouncement(
                    identity = decision.identity,
                    outcome = AnnouncementOutcome.COMPLETED,
                )
            }
        }

        val frame = frames.last()
        // The closest change by distance becomes the candidate. An empty list gives null, which
        // also nulls the candidate fields and the trigger distance.
        val nextChange = frame.upcomingChanges.minByOrNull { upcoming -> upcoming.distanceMeters }
        val triggerDistance = targetDistance(frame, nextChange)
        // With a 30 s cooldown, an announcement at 5000 ms and a clamped time of 20000 ms, this
        // gives 30000 - 15000 = 15000 ms. It never goes below zero and is 0 when nothing was
        // announced.
        val cooldownRemaining = latestAnnouncementMs?.let { announcedAtMs ->
            val elapsedSinceAnnouncement = boundedElapsedMs - announcedAtMs
            maxOf(0L, preferences.cooldown.toMillis() - elapsedSinceAnnouncement)
        } ?: 0L

        return SimulationOverlayUiState(
            simulatedSpeedKph = frame.vehicleSpeedKph,
            currentLimitKph = frame.currentLimitKph,
            upcomingChanges = frame.upcomingChanges,
            candidateLimitKph = nextChange?.targetLimitKph,
            candidateDistanceMeters = nextChange?.distanceMeters,
            triggerDistanceMeters = triggerDistance,
            lastDecision = latestDecision,
            lastSpokenAnnouncement = latestAnnouncementText,
            cooldownRemainingMs = cooldownRemaining,
            providerConfidence = frame.providerConfidence,
            locationQuality = frame.locationQuality,
            providerHealth = frame.providerHealth,
        )
    }

    fun reset() {
        announcementEngine.reset()
    }

    /**
     * Motion, snapshot and now all use the same instant, the simulation base plus the frame
     * offset, so the engine sees a consistent moment.
     */
    private fun decide(frame: SimulationFrame): AnnouncementDecision =
        announcementEngine.decide(
            motion = frame.toMotion(SIMULATION_START.plusMillis(frame.elapsedMs)),
            snapshot = frame.toSnapshot(SIMULATION_START.plusMillis(frame.elapsedMs)),
            preferences = preferences,
            now = SIMULATION_START.plusMillis(frame.elapsedMs),
        )

    /**
     * Returns null when the current limit, the next change or that change's target limit is
     * unknown. Otherwise it returns the policy's lead distance at the frame speed converted to
     * m/s.
     */
    private fun targetDistance(
        frame: SimulationFrame,
        nextChange: SimulationUpcomingChange?,
    ): Double? {
        val currentLimitKph = frame.currentLimitKph ?: return null
        val currentLimit = SpeedLimit(currentLimitKph)
        if (nextChange == null) return null
        val targetKph = nextChange.targetLimitKph ?: return null
        return preferences.policy.targetLeadDistanceMeters(
            speedMetersPerSecond = frame.vehicleSpeedKph.toMetersPerSecond(),
            currentLimit = currentLimit,
            nextLimit = SpeedLimit(targetKph),
        )
    }
}
