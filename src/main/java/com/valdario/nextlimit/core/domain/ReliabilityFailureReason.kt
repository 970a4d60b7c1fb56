/*
 * Reasons ReliabilityPolicy reports, declared in the same order its checks run, so the first that
 * applies wins.
 */
package com.valdario.nextlimit.core.domain

enum class ReliabilityFailureReason {
    PROVIDER_NOT_READY,
    LOCATION_QUALITY_INSUFFICIENT,
    LOCATION_FIX_FROM_FUTURE,
    LOCATION_FIX_TOO_OLD,
    SNAPSHOT_FROM_FUTURE,
    SNAPSHOT_TOO_OLD,
    SNAPSHOT_CONFIDENCE_UNAVAILABLE,
    SNAPSHOT_CONFIDENCE_INSUFFICIENT,
    CHANGE_CONFIDENCE_UNAVAILABLE,
    CHANGE_CONFIDENCE_INSUFFICIENT
}
