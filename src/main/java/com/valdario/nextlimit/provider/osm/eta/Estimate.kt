/*
 * Holds a smoothed seconds-to-change value and the fix time it was computed at.
 */
package com.valdario.nextlimit.provider.osm.eta

import java.time.Instant

internal data class Estimate(
    val seconds: Long,
    val timestamp: Instant,
)
