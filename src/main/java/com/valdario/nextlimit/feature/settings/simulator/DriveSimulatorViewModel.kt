/*
 * Plays back a chosen drive-simulation scenario and publishes everything the screen shows as one
 * StateFlow of UI state. The public actions (select, play, pause, restart, set speed, scrub)
 * change that state. Play also launches a coroutine loop that advances elapsed time once per tick
 * and asks the runner to evaluate the scenario at the new time to get the overlay. The loop job is
 * cancelled before the state is rebuilt. The runner is reset whenever playback starts over or
 * reaches the end.
 */
package com.valdario.nextlimit.feature.settings.simulator

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.DispatcherProvider
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Real-time length of one playback tick; each tick advances elapsedMs by this amount times the
 * speed multiplier.
 */
private const val PLAYBACK_TICK_MS = 100L

@HiltViewModel
class DriveSimulatorViewModel
    @Inject
    constructor(
        private val runner: DriveSimulationRunner,
        private val dispatcherProvider: DispatcherProvider,
    ) : ViewModel() {
        // The first() call below throws on an empty list, so at least one scenario must exist.
        private val scenarios = DriveSimulationScenarios.all
        private val mutableUiState = MutableStateFlow(initialState(scenarios.first()))
        val uiState: StateFlow<DriveSimulatorUiState> = mutableUiState.asStateFlow()
        // Holds the running loop so later actions can cancel it; null while no loop is running.
        private var playbackJob: Job? = null

        fun selectScenario(id: SimulationScenarioId) {
            // The loop is cancelled first so it stops advancing the old scenario; the current
            // playback speed carries over to the new one.
            stopPlayback()
            runner.reset()
            val scenario = DriveSimulationScenarios.scenario(id)
            mutableUiState.value =
                initialState(
                    scenario = scenario,
                    playbackSpeed = mutableUiState.value.playbackSpeed,
                )
        }

        fun play() {
            if (mutableUiState.value.isPlaying) return

            // When play is pressed at or past the end, playback starts again from 0 with a reset
            // runner instead of staying at the end.
            if (mutableUiState.value.elapsedMs >= mutableUiState.value.durationMs) {
                val scenario = selectedScenario()
                runner.reset()
                mutableUiState.value =
                    initialState(
                        scenario = scenario,
                        playbackSpeed = mutableUiState.value.playbackSpeed,
                        isPlaying = true,
                    )
            } else {
                mutableUiState.update { it.copy(isPlaying = true) }
            }

            // Runs in both branches; startPlaybackLoop cancels any leftover job before launching a
            // new one.
            startPlaybackLoop()
        }

        fun pause() {
            stopPlayback()
            mutableUiState.update { it.copy(isPlaying = false) }
        }

        fun restart() {
            stopPlayback()
            runner.reset()
            mutableUiState.value =
                initialState(
                    scenario = selectedScenario(),
                    playbackSpeed = mutableUiState.value.playbackSpeed,
                )
        }

        fun setPlaybackSpeed(speed: SimulationPlaybackSpeed) {
            mutableUiState.update {
                it.copy(
                    playbackSpeed = speed,
                )
            }
        }

        fun scrubTo(elapsedMs: Long) {
            val current = mutableUiState.value
            val scenario = selectedScenario()
            // Out-of-range targets are clamped: -500 becomes 0, and a target beyond durationMs
            // becomes durationMs, which counts as completion and stops playback.
            val bounded = elapsedMs.coerceIn(0L, scenario.durationMs)
            val completed = bounded == scenario.durationMs

            if (completed) stopPlayback()
            mutableUiState.value =
                current.copy(
                    elapsedMs = bounded,
                    isPlaying = current.isPlaying && !completed,
                    overlay = runner.evaluate(scenario, bounded),
                )
            // The reset runs after evaluate, so the final overlay is computed before the runner is
            // cleared.
            if (completed) runner.reset()
        }

        // Cancels the loop and resets the runner when the ViewModel is discarded.
        override fun onCleared() {
            stopPlayback()
            runner.reset()
            super.onCleared()
        }

        private fun startPlaybackLoop() {
            playbackJob?.cancel()
            playbackJob =
                viewModelScope.launch(dispatcherProvider.main) {
                    // Advance one tick at a time until paused or the scenario ends.
                    while (isActive && mutableUiState.value.isPlaying) {
                        delay(PLAYBACK_TICK_MS)
                        // advancePlayback returns true once the end is reached; the while
                        // condition also ends the loop when isPlaying turns false.
                        if (advancePlayback()) break
                    }
                }
        }

        private fun advancePlayback(): Boolean {
            val current = mutableUiState.value
            val scenario = selectedScenario()
            // With a multiplier of 2, one tick moves 200 ms of scenario time. For a 10,000 ms
            // scenario, 9,950 + 200 is capped to 10,000 on the next line.
            val nextElapsed = current.elapsedMs + current.playbackSpeed.multiplier * PLAYBACK_TICK_MS
            val bounded = nextElapsed.coerceAtMost(scenario.durationMs)
            val completed = bounded == scenario.durationMs

            mutableUiState.value =
                current.copy(
                    elapsedMs = bounded,
                    isPlaying = !completed,
                    overlay = runner.evaluate(scenario, bounded),
                )
            if (completed) runner.reset()
            return completed
        }

        private fun stopPlayback() {
            playbackJob?.cancel()
            playbackJob = null
        }

        // Looks the scenario up again from the id stored in state rather than keeping a cached
        // copy.
        private fun selectedScenario(): DriveSimulationScenario =
            DriveSimulationScenarios.scenario(mutableUiState.value.selectedScenarioId)

        // Builds a state at time 0 with the overlay evaluated at 0; speed defaults to X1 and
        // isPlaying to false.
        private fun initialState(
            scenario: DriveSimulationScenario,
            playbackSpeed: SimulationPlaybackSpeed = SimulationPlaybackSpeed.X1,
            isPlaying: Boolean = false,
        ): DriveSimulatorUiState =
            DriveSimulatorUiState(
                scenarios = scenarios,
                selectedScenarioId = scenario.id,
                elapsedMs = 0L,
                durationMs = scenario.durationMs,
                isPlaying = isPlaying,
                playbackSpeed = playbackSpeed,
                overlay = runner.evaluate(scenario, 0L),
            )
    }
