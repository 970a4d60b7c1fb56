/*
 * Holds the confirmation window, progress bounds and cancellation retention used by the candidate
 * tracker, plus a Duration helper.
 */
@file:JvmName("AnnouncementCandidateTrackerKt")

package com.valdario.nextlimit.core.domain

import java.time.Duration

private const val MINIMUM_CONFIRMATION_INTERVAL_MILLIS = 250L

private const val MAXIMUM_CONFIRMATION_INTERVAL_SECONDS = 5L

private const val CANCELLED_CANDIDATE_RETENTION_MINUTES = 2L

internal const val MINIMUM_PROGRESS_SPEED_FACTOR = 0.25

internal const val MAXIMUM_PROGRESS_SPEED_FACTOR = 1.5

internal const val MINIMUM_DISTANCE_PROGRESS_METERS = 0.5

internal const val MAXIMUM_PROGRESS_TOLERANCE_METERS = 20.0

private const val NANOS_PER_SECOND = 1_000_000_000.0

internal val minimumConfirmationInterval = Duration.ofMillis(MINIMUM_CONFIRMATION_INTERVAL_MILLIS)

internal val maximumConfirmationInterval = Duration.ofSeconds(MAXIMUM_CONFIRMATION_INTERVAL_SECONDS)

internal val cancelledCandidateRetention = Duration.ofMinutes(CANCELLED_CANDIDATE_RETENTION_MINUTES)

/**
 * Example: 1.5 s gives 1 + 500000000/1e9 = 1.5. A negative -0.25 s is stored as -1 s plus
 * 750000000 ns, which still yields -0.25.
 */
internal fun Duration.toSecondsDouble(): Double = seconds + nano / NANOS_PER_SECOND
