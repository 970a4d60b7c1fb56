/*
 * Helpers that scale and clamp provider confidence, compare it against thresholds, and convert m/s
 * to km/h; they also hold the tuning constants for this package.
 */
package com.valdario.nextlimit.provider.osm

import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitChangeInfo

private const val MAXIMUM_THROTTLE_INTERVAL_MILLIS = 750L
private const val MAXIMUM_RETAINED_STATE_SECONDS = 15.0
private const val MINIMUM_REPROCESS_DISTANCE_METERS = 3.0
private const val MINIMUM_RETAINED_LIMIT_CONFIDENCE = 0.70
private const val MINIMUM_ADVICE_CONFIDENCE = 0.70
private const val SIGNIFICANT_ACCURACY_RATIO = 0.80
private const val MILLIS_PER_SECOND = 1_000.0
/**
 * Location quality levels that count as unreliable.
 */
internal val UNRELIABLE_LOCATION_QUALITIES = setOf(
    LocationQuality.POOR,
    LocationQuality.UNAVAILABLE
)

/**
 * An unknown confidence stays UNKNOWN whatever the factor. A known value is scaled and clamped to
 * 0..1, so 0.9 × 1.5 = 1.35 becomes 1.0.
 */
internal fun ProviderConfidence.withFactor(factor: Double): ProviderConfidence =
    if (!isKnown) ProviderConfidence.UNKNOWN
    else ProviderConfidence((value * factor).coerceIn(0.0, 1.0))

internal fun SpeedLimitChangeInfo.withConfidenceFactor(factor: Double): SpeedLimitChangeInfo =
    copy(confidence = confidence.withFactor(factor))

private const val KILOMETERS_PER_HOUR_PER_METER_PER_SECOND = 3.6

/**
 * Treats the receiver as metres per second, so 10.0 becomes 36.0 km/h.
 */
internal fun Double.toKilometersPerHour(): Double =
    this * KILOMETERS_PER_HOUR_PER_METER_PER_SECOND

/**
 * An unknown confidence never passes, even when the minimum is 0.0.
 */
internal fun ProviderConfidence.isAtLeast(minimum: Double): Boolean =
    isKnown && value >= minimum
