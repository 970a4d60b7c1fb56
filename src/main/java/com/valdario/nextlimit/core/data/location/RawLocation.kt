/*
 * A position fix in plain numbers, where accuracy, speed, bearing and bearing accuracy are
 * nullable and elapsedRealtimeNanos defaults to null.
 */
package com.valdario.nextlimit.core.data.location

data class RawLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val speedMetersPerSecond: Double?,
    val bearingDegrees: Double?,
    val bearingAccuracyDegrees: Double?,
    val timestampMillis: Long,
    val elapsedRealtimeNanos: Long? = null
)
