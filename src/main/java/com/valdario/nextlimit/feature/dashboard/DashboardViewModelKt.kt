/*
 * Treats precise location as granted only when the status is PRECISE, passing fixed request and
 * rationale flags.
 */
package com.valdario.nextlimit.feature.dashboard

import com.valdario.nextlimit.core.domain.PermissionManager
import com.valdario.nextlimit.core.model.LocationPermissionStatus

internal fun PermissionManager.hasPreciseLocationPermission(): Boolean {
    return getLocationPermissionStatus(
        hasRequestedBefore = true,
        shouldShowRationale = false,
    ) == LocationPermissionStatus.PRECISE
}
