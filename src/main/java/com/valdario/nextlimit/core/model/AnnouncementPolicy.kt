package com.valdario.nextlimit.core.model

/**
 * Defines when the application is allowed to announce a speed-limit change
 * and how far ahead of the change the announcement should happen.
 */
data class AnnouncementPolicy(
    val announceSpeedReductions: Boolean = true,
    val announceSpeedIncreases: Boolean = true,
    val currentSpeedLimitReminderEnabled: Boolean = true,
    val currentSpeedLimitReminderIntervalMinutes: Int = 3,
    val minimumConfidence: ProviderConfidence = ProviderConfidence(DEFAULT_MINIMUM_PROVIDER_CONFIDENCE),
    val baseLeadTimeSeconds: Double = 8.0,
    val minimumLeadDistanceMeters: Double = 80.0,
    val maximumLeadDistanceMeters: Double = 500.0,
    val significantReductionKmh: Int = 30,
    val significantReductionExtraLeadTimeSeconds: Double = 2.0,
    val secondWarningEnabled: Boolean = false,
) {
    init {
        require(minimumConfidence.isKnown) {
            "minimumConfidence must contain a numeric score"
        }
        require(currentSpeedLimitReminderIntervalMinutes in MINIMUM_CURRENT_LIMIT_REMINDER_MINUTES..MAXIMUM_CURRENT_LIMIT_REMINDER_MINUTES) {
            "currentSpeedLimitReminderIntervalMinutes must be between $MINIMUM_CURRENT_LIMIT_REMINDER_MINUTES and $MAXIMUM_CURRENT_LIMIT_REMINDER_MINUTES"
        }
        require(baseLeadTimeSeconds.isFinite() && baseLeadTimeSeconds > 0.0) {
            "baseLeadTimeSeconds must be finite and positive"
        }
        require(minimumLeadDistanceMeters.isFinite() && minimumLeadDistanceMeters >= 0.0) {
            "minimumLeadDistanceMeters must be finite and not negative"
        }
        require(maximumLeadDistanceMeters.isFinite()) {
            "maximumLeadDistanceMeters must be finite"
        }
        // coerceIn throws when the minimum exceeds the maximum, so this check keeps the clamp in
        // targetLeadDistanceMeters valid.
        require(maximumLeadDistanceMeters >= minimumLeadDistanceMeters) {
            "maximumLeadDistanceMeters must be greater than or equal to minimumLeadDistanceMeters"
        }
        require(significantReductionKmh > 0) {
            "significantReductionKmh must be positive"
        }
        require(
            significantReductionExtraLeadTimeSeconds.isFinite() &&
                significantReductionExtraLeadTimeSeconds >= 0.0
        ) {
            "significantReductionExtraLeadTimeSeconds must be finite and not negative"
        }
    }

    /**
     * Returns true when a change between two known limits should be spoken.
     *
     * If either limit is missing or the confidence is unknown or below
     * [minimumConfidence], nothing is announced.
     */
    fun shouldAnnounce(
        currentLimit: SpeedLimit?,
        nextLimit: SpeedLimit?,
        confidence: ProviderConfidence,
    ): Boolean {
        // Unknown confidence is rejected before the comparison, so the comparison only ever sees
        // numeric scores.
        if (!confidence.isKnown) return false
        if (confidence < minimumConfidence) return false
        if (currentLimit == null || nextLimit == null) return false

        // Equal limits are never announced, whatever the direction flags say.
        return when {
            nextLimit.kilometersPerHour < currentLimit.kilometersPerHour -> announceSpeedReductions
            nextLimit.kilometersPerHour > currentLimit.kilometersPerHour -> announceSpeedIncreases
            else -> false
        }
    }

    /**
     * Computes how early a change should be announced before the next limit.
     *
     * The target distance is the distance travelled at the current speed during
     * the lead time, clamped between the minimum and maximum lead distances.
     * Reductions of at least [significantReductionKmh] add extra lead time.
     */
    fun targetLeadDistanceMeters(
        speedMetersPerSecond: Double,
        currentLimit: SpeedLimit?,
        nextLimit: SpeedLimit?,
    ): Double {
        require(speedMetersPerSecond.isFinite() && speedMetersPerSecond >= 0.0) {
            "speedMetersPerSecond must be finite and non-negative"
        }

        // An increase gives a negative reduction, so only reductions can earn the extra lead time.
        val reductionKmh = if (currentLimit != null && nextLimit != null) {
            currentLimit.kilometersPerHour - nextLimit.kilometersPerHour
        } else {
            0
        }

        // For example, a drop from 100 to 50 km/h is 50 km/h, which is at least 30, so the lead
        // time is 8 + 2 = 10 s.
        val leadTimeSeconds = baseLeadTimeSeconds +
            if (reductionKmh >= significantReductionKmh) {
                significantReductionExtraLeadTimeSeconds
            } else {
                0.0
            }

        // At 25 m/s with 10 s this gives 250 m. At 5 m/s with 8 s, 40 m is raised to the 80 m
        // minimum. A stopped vehicle always gets the minimum.
        return (speedMetersPerSecond * leadTimeSeconds)
            .coerceIn(minimumLeadDistanceMeters, maximumLeadDistanceMeters)
    }
}

/**
 * Used only as the default threshold for shouldAnnounce. A custom policy may set any known score.
 */
private const val DEFAULT_MINIMUM_PROVIDER_CONFIDENCE = 0.7

private const val MINIMUM_CURRENT_LIMIT_REMINDER_MINUTES = 1

private const val MAXIMUM_CURRENT_LIMIT_REMINDER_MINUTES = 30
