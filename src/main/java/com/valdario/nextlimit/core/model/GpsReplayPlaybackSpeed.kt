/*
 * Defines four replay speeds, each carrying an integer multiplier from 1 to 10.
 */
package com.valdario.nextlimit.core.model

enum class GpsReplayPlaybackSpeed(val multiplier: Int) {
    X1(1),
    X2(2),
    X5(5),
    X10(10)
}
