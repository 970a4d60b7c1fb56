/*
 * Describes upcoming road work by distance, with an optional temporary speed limit and
 * description.
 */
package com.valdario.nextlimit.feature.driving

data class UpcomingRoadWorkUiState(
    val distanceMeters: Int,
    val temporarySpeedLimitKph: Int?,
    val description: String?,
)
