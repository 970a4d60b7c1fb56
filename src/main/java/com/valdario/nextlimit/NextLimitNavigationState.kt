/*
 * Groups the three values that decide startup navigation into one immutable snapshot.
 */
package com.valdario.nextlimit

internal data class NextLimitNavigationState(
    val startDestination: NextLimitDestination,
    val shouldAutoOpenDriving: Boolean,
    val notificationPermissionDenied: Boolean,
)
