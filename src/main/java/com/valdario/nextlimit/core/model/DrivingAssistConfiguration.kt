/*
 * Holds the look-ahead limits for driving assist, with defaults, and rejects invalid values when
 * it is built.
 */
package com.valdario.nextlimit.core.model

data class DrivingAssistConfiguration(
    val horizonDistanceMeters: Double = DEFAULT_HORIZON_DISTANCE_METERS,
    val maxUpcomingChanges: Int = DEFAULT_MAX_UPCOMING_CHANGES,
    val maxHorizonSegments: Int = DEFAULT_MAX_HORIZON_SEGMENTS,
) {
    /**
     * Throws IllegalArgumentException for a NaN, infinite, zero or negative distance, or for a
     * count of zero or less.
     */
    init {
        require(horizonDistanceMeters.isFinite() && horizonDistanceMeters > 0.0)
        require(maxUpcomingChanges > 0)
        require(maxHorizonSegments > 0)
    }

    companion object {
        const val DEFAULT_HORIZON_DISTANCE_METERS = 10_000.0

        const val DEFAULT_MAX_UPCOMING_CHANGES = 3

        const val DEFAULT_MAX_HORIZON_SEGMENTS = 500
    }
}
