/*
 * One plausible speed reading in meters per second, with its fix time.
 */
package com.valdario.nextlimit.provider.osm.eta

import java.time.Instant

internal data class SpeedSample(
    val metersPerSecond: Double,
    val timestamp: Instant,
)
