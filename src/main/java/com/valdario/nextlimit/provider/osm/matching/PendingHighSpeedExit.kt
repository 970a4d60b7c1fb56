/*
 * Records one exit segment by its identifier, visible only within this module.
 */
package com.valdario.nextlimit.provider.osm.matching

internal data class PendingHighSpeedExit(
    val exitSegmentId: String,
)
