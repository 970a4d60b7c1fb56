/*
 * Renders the drive simulator screen in two dark-theme states for previews and screenshot tests:
 * one waiting at 1,000 m from a 90 to 70 km/h change and one speaking at 300 m. Both go through
 * previewUiState, which builds a full DriveSimulatorUiState from just the decision kind and the
 * distance. That helper derives the reason text, the spoken text, the countdown and the play state
 * from the decision, so the two previews differ only in those fields and in the distance.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.android.tools.screenshot.PreviewTest
import com.valdario.nextlimit.core.designsystem.NextLimitTheme
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulationScenario
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorUiState
import com.valdario.nextlimit.feature.settings.simulator.SimulationDecisionKind
import com.valdario.nextlimit.feature.settings.simulator.SimulationDecisionUiState
import com.valdario.nextlimit.feature.settings.simulator.SimulationFrame
import com.valdario.nextlimit.feature.settings.simulator.SimulationOverlayUiState
import com.valdario.nextlimit.feature.settings.simulator.SimulationPlaybackSpeed
import com.valdario.nextlimit.feature.settings.simulator.SimulationScenarioId
import com.valdario.nextlimit.feature.settings.simulator.SimulationUpcomingChange

/**
 * PreviewTest registers this preview with the screenshot testing plugin, so changes to the layout
 * or the state shown here change the reference image.
 */
@PreviewTest
@Preview(name = "SIM-02 Wait distance", showBackground = true, widthDp = 392)
@Composable
fun DriveSimulatorWaitPreview() {
    NextLimitTheme(darkTheme = true) {
        // The six empty lambdas stand in for the screen's callbacks, so taps do nothing; 1,000 m
        // lies beyond the 300 m lead window, which matches the WAIT decision and its
        // OUTSIDE_LEAD_WINDOW reason.
        DriveSimulatorContent(previewUiState(SimulationDecisionKind.WAIT, 1_000.0), {}, {}, {}, {}, {}, {})
    }
}

@PreviewTest
@Preview(name = "SIM-03 TTS accepted", showBackground = true, widthDp = 392)
@Composable
fun DriveSimulatorSpeakPreview() {
    NextLimitTheme(darkTheme = true) {
        // Here 300 m equals the lead window exactly, which matches the SPEAK decision, its
        // LEAD_WINDOW_REACHED reason and the spoken preannouncement.
        DriveSimulatorContent(previewUiState(SimulationDecisionKind.SPEAK, 300.0), {}, {}, {}, {}, {}, {})
    }
}

private fun previewUiState(decision: SimulationDecisionKind, distanceMeters: Double): DriveSimulatorUiState {
    // The same change object feeds both the frame and the overlay, so the scenario data and the
    // drawn overlay always show the same next limit and distance.
    val change = SimulationUpcomingChange(70, distanceMeters, 0.91, "preview-road", 1_000.0)
    val frame = SimulationFrame(
        timestampMillis = 0L,
        currentSpeedKph = 90.0,
        currentLimitKph = 90,
        upcomingChanges = listOf(change),
        locationQuality = LocationQuality.GOOD,
        providerHealth = ProviderHealth.READY,
        confidence = 0.91,
        segmentId = "preview-road",
    )
    // The scenario has one frame at 0 ms and a copy at 20,000 ms, which matches durationMillis;
    // the 8,000 ms position puts the scrubber at 40% of the run, and playback shows as running
    // only for WAIT.
    return DriveSimulatorUiState(
        scenarios = listOf(
            DriveSimulationScenario(
                id = SimulationScenarioId.COUNTRY_90_TO_70,
                displayName = "Country 90 → 70",
                frames = listOf(frame, frame.copy(timestampMillis = 20_000L)),
            ),
        ),
        selectedScenarioId = SimulationScenarioId.COUNTRY_90_TO_70,
        positionMillis = 8_000L,
        durationMillis = 20_000L,
        isPlaying = decision == SimulationDecisionKind.WAIT,
        playbackSpeed = SimulationPlaybackSpeed.X2,
        overlay = SimulationOverlayUiState(
            currentSpeedKph = 90.0,
            currentLimitKph = 90,
            upcomingChanges = listOf(change),
            nextLimitKph = 70,
            nextDistanceMeters = distanceMeters,
            leadWindowMeters = 300.0,
            decision = SimulationDecisionUiState(
                decisionKind = decision,
                reason = if (decision == SimulationDecisionKind.WAIT) {
                    "OUTSIDE_LEAD_WINDOW"
                } else {
                    "LEAD_WINDOW_REACHED"
                },
            ),
            preannouncement = if (decision == SimulationDecisionKind.SPEAK) {
                "Limitation à 70 kilomètres heure dans 300 mètres."
            } else {
                // A WAIT state has no preannouncement and a zero countdown, while SPEAK gets the
                // French sentence and a 15,000 ms countdown.
                null
            },
            debugCountdownMillis = if (decision == SimulationDecisionKind.SPEAK) 15_000L else 0L,
            confidence = 0.91,
            locationQuality = LocationQuality.GOOD,
            providerHealth = ProviderHealth.READY,
        ),
    )
}
