package com.valdario.nextlimit.core.domain

/** Result of one announcement attempt. */
enum class AnnouncementOutcome {
    /**
     * Result values for one announcement attempt.
     */
    COMPLETED,
    DISCARDED,
    RETRYABLE_FAILURE,
}
