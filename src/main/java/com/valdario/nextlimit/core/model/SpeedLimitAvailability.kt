package com.valdario.nextlimit.core.model

/**
 * Availability of the speed-limit dataset.
 */
enum class SpeedLimitAvailability {
    /**
     * READY means limits can be looked up; the other two distinguish an absent dataset from an
     * unusable one.
     */
    READY,
    NO_DATASET,
    INVALID_DATASET,
}
