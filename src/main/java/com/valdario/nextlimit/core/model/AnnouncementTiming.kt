package com.valdario.nextlimit.core.model

/**
 * Timing presets for speed-limit change warnings, each defining a base lead
 * time in seconds.
 */
enum class AnnouncementTiming(val baseLeadTimeSeconds: Double) {
    /**
     * Each preset's lead time must stay distinct, or restoring a stored timing picks the first
     * match.
     */
    EARLY(EARLY_LEAD_TIME_SECONDS),
    BALANCED(BALANCED_LEAD_TIME_SECONDS),
    LATE(LATE_LEAD_TIME_SECONDS);

    companion object {
        /**
         * Restores the preset from a stored numeric timing, defaulting to
         * [BALANCED] when the stored value no longer matches a known preset.
         */
        fun fromBaseLeadTimeSeconds(baseLeadTimeSeconds: Double): AnnouncementTiming =
            entries.firstOrNull { it.baseLeadTimeSeconds == baseLeadTimeSeconds } ?: BALANCED
    }
}

private const val BALANCED_LEAD_TIME_SECONDS = 8.0

private const val EARLY_LEAD_TIME_SECONDS = 10.0

private const val LATE_LEAD_TIME_SECONDS = 6.0
