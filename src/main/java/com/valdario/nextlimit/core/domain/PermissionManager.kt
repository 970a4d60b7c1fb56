package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.LocationPermissionStatus

/**
 * Determines the current location permission status.
 */
interface PermissionManager {
    /**
     * Computes the current [LocationPermissionStatus].
     *
     * @param hasRequestedBefore Whether location permission has already been requested.
     * @param shouldShowRationale Whether we should show the rationale for requesting permission.
     * @return The determined [LocationPermissionStatus].
     */
    fun getLocationPermissionStatus(
        hasRequestedBefore: Boolean,
        shouldShowRationale: Boolean
    ): LocationPermissionStatus
}
