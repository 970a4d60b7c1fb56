/*
 * Holds the tuning constants for speed filtering and ETA smoothing, plus the median and logicalId
 * helpers used by TravelTimeEstimator.
 */
@file:JvmName("TravelTimeEstimatorKt")

package com.valdario.nextlimit.provider.osm.eta

import com.valdario.nextlimit.core.model.SpeedLimitChangeInfo

internal const val MAXIMUM_SPEED_SAMPLES = 5

internal const val MINIMUM_MOVING_SPEED_METERS_PER_SECOND = 1.0

internal const val MAXIMUM_PLAUSIBLE_SPEED_METERS_PER_SECOND = 70.0

internal const val MAXIMUM_ETA_ACCURACY_METERS = 30.0

internal const val MAXIMUM_SAMPLE_AGE_SECONDS = 10L

/**
 * This weight and ETA_PREVIOUS_WEIGHT sum to 1, so the blend always lies between the raw and
 * expected values.
 */
internal const val ETA_CURRENT_WEIGHT = 0.35

internal const val ETA_PREVIOUS_WEIGHT = 0.65

internal const val MINIMUM_ALLOWED_VARIATION_SECONDS = 2L

internal const val EXTRA_VARIATION_SECONDS = 2L

internal const val MINIMUM_MAP_MATCH_CONFIDENCE = 0.7

/**
 * Expects a list that is already sorted. An empty list fails require with an
 * IllegalArgumentException.
 */
internal fun List<Double>.median(): Double {
    require(this.isNotEmpty())

    val middle = this.size / 2

    return if (this.size % 2 == 0) {
        (this[middle - 1] + this[middle]) / 2.0
    } else {
        this[middle]
    }
}

internal fun logicalId(change: SpeedLimitChangeInfo): String =
    "${change.segmentId}:${change.speedLimit.value?.kilometersPerHour ?: "unknown"}"
