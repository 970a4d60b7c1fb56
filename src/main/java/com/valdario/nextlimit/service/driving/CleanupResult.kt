/*
 * Names three cleanup outcomes for use within this module: completion, a location failure, or a
 * failure.
 */
package com.valdario.nextlimit.service.driving

internal enum class CleanupResult {
    COMPLETED,
    LOCATION_FAILURE,
    FAILURE,
}
