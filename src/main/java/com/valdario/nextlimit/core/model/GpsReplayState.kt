/*
 * Immutable snapshot of GPS replay progress; the defaults describe live GPS with nothing loaded.
 */
package com.valdario.nextlimit.core.model

data class GpsReplayState(
    val status: GpsReplayStatus = GpsReplayStatus.LIVE_GPS,
    val fileName: String? = null,
    val eventCount: Int = 0,
    val currentEventIndex: Int = 0,
    val playbackSpeed: GpsReplayPlaybackSpeed = GpsReplayPlaybackSpeed.X1,
    val error: String? = null
) {
    init {
        require(eventCount >= 0)
        // The index may equal eventCount, so with zero events only 0 passes.
        require(currentEventIndex in 0..eventCount)
    }
}
