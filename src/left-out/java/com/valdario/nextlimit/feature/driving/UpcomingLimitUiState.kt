/*
 * Holds the next speed limit ahead, its distance, an optional time estimate and segment id.
 */
package com.valdario.nextlimit.feature.driving

data class UpcomingLimitUiState(
    val speedLimitKph: Int,
    val distanceMeters: Int,
    val estimatedSeconds: Long?,
    val segmentId: String,
)
