/*
 * The states a GPS replay can be in, including live GPS.
 */
package com.valdario.nextlimit.core.model

enum class GpsReplayStatus {
    LIVE_GPS,
    EMPTY,
    READY,
    PLAYING,
    PAUSED,
    COMPLETED,
    ERROR
}
