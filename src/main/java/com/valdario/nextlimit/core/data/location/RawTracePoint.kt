/*
 * A trace point that requires only latitude and longitude, while timestamp, accuracy, speed and
 * bearing default to null.
 */
package com.valdario.nextlimit.core.data.location

import java.time.Instant

internal data class RawTracePoint(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Instant? = null,
    val accuracyMeters: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val bearingDegrees: Double? = null
)
