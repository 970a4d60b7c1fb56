/*
 * Lists the simulation playback rates, each paired with its integer multiplier.
 */
package com.valdario.nextlimit.feature.settings.simulator

enum class SimulationPlaybackSpeed(val multiplier: Int) {
    X1(1),
    X2(2),
    X5(5),
    X10(10),
}
