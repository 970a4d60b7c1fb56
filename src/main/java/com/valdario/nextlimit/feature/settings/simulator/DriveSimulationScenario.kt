/*
 * Holds a named, time-ordered frame list, checked on construction to be non-empty, start at zero
 * and strictly increase, with duration taken from the final frame's offset.
 */
package com.valdario.nextlimit.feature.settings.simulator

data class DriveSimulationScenario(
    val id: SimulationScenarioId,
    val title: String,
    val frames: List<SimulationFrame>,
) {
    val durationMs: Long

    init {
        require(title.isNotBlank()) { "title must not be blank" }
        require(frames.isNotEmpty()) { "frames must not be empty" }
        require(frames.first().elapsedMs == 0L) { "the first frame must start at zero" }
        // Equal timestamps are rejected as well as decreasing ones.
        require(frames.zipWithNext().all { (first, second) -> first.elapsedMs < second.elapsedMs }) {
            "frames must have strictly increasing elapsedMs values"
        }
        durationMs = frames.last().elapsedMs
    }
}
