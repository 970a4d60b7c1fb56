package com.valdario.nextlimit.provider.osm.matching

/**
 * Holds only the segment id of the exit.
 */
private data class PendingHighSpeedExit(
    val exitSegmentId: String,
)
