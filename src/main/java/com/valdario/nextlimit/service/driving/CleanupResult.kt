package com.valdario.nextlimit.service.driving

/**
 * Outcome of cleanup, with location failures kept apart from other failures.
 */
private enum class CleanupResult {
    COMPLETED,
    LOCATION_FAILURE,
    FAILURE,
}
