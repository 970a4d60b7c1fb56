package com.valdario.nextlimit.core.domain

/** Reason explaining why an otherwise observable speed-limit change was not spoken. */
enum class AnnouncementSkipReason {
    /**
     * Values naming why a change was skipped.
     */
    NO_UPCOMING_CHANGE,
    UNKNOWN_CURRENT_LIMIT,
    UNKNOWN_TARGET_LIMIT,
    SAME_LIMIT,
    INCREASE_DISABLED,
    REDUCTION_DISABLED,
    UNRELIABLE,
    MISSING_ROUTE_IDENTITY,
    ALREADY_ANNOUNCED,
    CANCELLED_CANDIDATE,
    ROUTE_CHANGED,
    CHANGE_REACHED,
}
