/*
 * Holds the simulator screen state: scenarios, selection, playback position, speed and overlay.
 */
package com.valdario.nextlimit.feature.settings.simulator

data class DriveSimulatorUiState(
    val scenarios: List<DriveSimulationScenario>,
    val selectedScenarioId: SimulationScenarioId,
    val elapsedMs: Long,
    val durationMs: Long,
    val isPlaying: Boolean,
    val playbackSpeed: SimulationPlaybackSpeed,
    val overlay: SimulationOverlayUiState,
) {
    val progress: Float
        get() = if (durationMs == 0L) {
            0f
        } else {
            (elapsedMs.toDouble() / durationMs.toDouble())
                .coerceIn(0.0, 1.0)
                .toFloat()
        }
}
