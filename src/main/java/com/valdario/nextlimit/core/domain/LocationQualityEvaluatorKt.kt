/*
 * Grading thresholds for location samples: age limits in whole seconds wrapped as Duration, a
 * future-timestamp tolerance, accuracy limits in meters and a speed ceiling in meters per second.
 */
@file:JvmName("LocationQualityEvaluatorKt")

package com.valdario.nextlimit.core.domain

import java.time.Duration

private const val GOOD_MAXIMUM_AGE_SECONDS = 3L

private const val REDUCED_MAXIMUM_AGE_SECONDS = 10L

private const val POOR_MAXIMUM_AGE_SECONDS = 30L

private const val MAXIMUM_FUTURE_OFFSET_SECONDS = 5L

internal val GOOD_MAXIMUM_AGE: Duration = Duration.ofSeconds(GOOD_MAXIMUM_AGE_SECONDS)

internal val REDUCED_MAXIMUM_AGE: Duration = Duration.ofSeconds(REDUCED_MAXIMUM_AGE_SECONDS)

internal val POOR_MAXIMUM_AGE: Duration = Duration.ofSeconds(POOR_MAXIMUM_AGE_SECONDS)

internal val MAXIMUM_FUTURE_OFFSET: Duration = Duration.ofSeconds(MAXIMUM_FUTURE_OFFSET_SECONDS)

internal const val GOOD_MAXIMUM_ACCURACY_METERS = 15.0

internal const val REDUCED_MAXIMUM_ACCURACY_METERS = 50.0

internal const val POOR_MAXIMUM_ACCURACY_METERS = 200.0

/**
 * 100 m/s equals 360 km/h; faster samples are graded POOR.
 */
internal const val MAXIMUM_PLAUSIBLE_SPEED_METERS_PER_SECOND = 100.0
