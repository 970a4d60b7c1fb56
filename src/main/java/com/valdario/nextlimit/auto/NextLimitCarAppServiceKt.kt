/*
 * Maps a drive session state, plus the result of the latest start attempt, to the status text and
 * button the car screen shows. A start failure replaces the normal idle status but keeps the START
 * button so the user can try again. In every other state the start result is ignored. States where
 * a session is running offer STOP, while STOPPING and ERROR offer no button.
 */
@file:JvmName("NextLimitCarAppServiceKt")

package com.valdario.nextlimit.auto

import com.valdario.nextlimit.R
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.service.driving.DrivingSessionStartResult

internal fun carSessionPresentation(
    state: DriveSessionState,
    startResult: DrivingSessionStartResult? = null,
): CarSessionPresentation {
    // Only these two failure results map to a message; any other value, including null, gives null
    // and falls through to the state table below.
    val startFailureStatus = when (startResult) {
        DrivingSessionStartResult.PRECISE_LOCATION_REQUIRED -> R.string.android_auto_status_location_permission
        DrivingSessionStartResult.NOT_ALLOWED -> R.string.android_auto_status_start_not_allowed
        else -> null
    }
    // A failed start attempt is only reported while the session is still idle.
    if (state == DriveSessionState.IDLE && startFailureStatus != null) {
        return CarSessionPresentation(
            statusText = startFailureStatus,
            action = CarSessionAction.START,
        )
    }
    // Used as an expression over the enum with no else, so adding a state requires a new branch
    // here.
    return when (state) {
        DriveSessionState.IDLE -> CarSessionPresentation(
            statusText = R.string.android_auto_status_ready,
            action = CarSessionAction.START,
        )

        DriveSessionState.STARTING -> CarSessionPresentation(
            statusText = R.string.android_auto_status_starting,
            action = CarSessionAction.STOP,
        )

        DriveSessionState.ACTIVE -> CarSessionPresentation(
            statusText = R.string.android_auto_status_active,
            action = CarSessionAction.STOP,
        )

        DriveSessionState.DEGRADED -> CarSessionPresentation(
            statusText = R.string.android_auto_status_degraded,
            action = CarSessionAction.STOP,
        )

        DriveSessionState.STOPPING -> CarSessionPresentation(
            statusText = R.string.android_auto_status_stopping,
            action = null,
        )

        DriveSessionState.ERROR -> CarSessionPresentation(
            statusText = R.string.android_auto_status_error,
            action = null,
        )
    }
}
