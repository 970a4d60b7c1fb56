/*
 * Turns location-permission and voice-test states into localized text and colors for the
 * onboarding screens, and provides Android helpers for the location permission flow. The
 * composable extensions resolve strings with stringResource, so they can only be called during
 * composition. locationPermissions gives the permission pair to request. findActivity recovers the
 * Activity behind a wrapped Context, which is what shouldShowFineLocationRationale needs.
 * openApplicationSettings sends the user to the system page for this app.
 */
package com.valdario.nextlimit.feature.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import com.valdario.nextlimit.core.designsystem.NextLimitColors
import com.valdario.nextlimit.core.model.LocationPermissionStatus

@Composable
internal fun LocationPermissionStatus.label(): String = when (this) {
    LocationPermissionStatus.NOT_REQUESTED -> stringResource(R.string.onboarding_location_not_requested)
    LocationPermissionStatus.PRECISE -> stringResource(R.string.onboarding_location_precise)
    LocationPermissionStatus.APPROXIMATE -> stringResource(R.string.onboarding_location_approximate)
    LocationPermissionStatus.DENIED -> stringResource(R.string.onboarding_location_denied)
    LocationPermissionStatus.PERMANENTLY_DENIED -> stringResource(R.string.onboarding_location_permanently_denied)
}

@Composable
internal fun LocationPermissionStatus.explanation(): String = when (this) {
    LocationPermissionStatus.NOT_REQUESTED -> stringResource(R.string.onboarding_location_not_requested_detail)
    LocationPermissionStatus.PRECISE -> stringResource(R.string.onboarding_location_precise_detail)
    LocationPermissionStatus.APPROXIMATE -> stringResource(R.string.onboarding_location_approximate_detail)
    LocationPermissionStatus.DENIED -> stringResource(R.string.onboarding_location_denied_detail)
    LocationPermissionStatus.PERMANENTLY_DENIED -> stringResource(R.string.onboarding_location_permanently_denied_detail)
}

@Composable
internal fun LocationPermissionStatus.actionLabel(): String = when (this) {
    LocationPermissionStatus.NOT_REQUESTED -> stringResource(R.string.onboarding_location_authorize)
    LocationPermissionStatus.PRECISE -> stringResource(R.string.onboarding_continue)
    LocationPermissionStatus.APPROXIMATE, LocationPermissionStatus.DENIED -> stringResource(R.string.onboarding_location_retry)
    LocationPermissionStatus.PERMANENTLY_DENIED -> stringResource(R.string.onboarding_location_settings)
}

@Composable
internal fun VoiceTestStatus.label(): String = when (this) {
    VoiceTestStatus.IDLE -> stringResource(R.string.onboarding_voice_idle)
    VoiceTestStatus.INITIALIZING -> stringResource(R.string.onboarding_voice_initializing)
    VoiceTestStatus.SPEAKING -> stringResource(R.string.onboarding_voice_speaking)
    VoiceTestStatus.SUCCESS -> stringResource(R.string.onboarding_voice_success)
    VoiceTestStatus.ERROR -> stringResource(R.string.onboarding_voice_error)
}

@Composable
internal fun VoiceTestStatus.color(): Color = when (this) {
    VoiceTestStatus.SUCCESS -> NextLimitColors.Success
    VoiceTestStatus.ERROR -> NextLimitColors.Danger
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Requesting coarse and fine together lets the system dialog offer approximate as well as precise
 * access.
 */
internal fun locationPermissions(): Array<String> = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
)

// Unwraps ContextWrapper layers until an Activity is found.
internal fun Context.findActivity(): Activity? {
    var current: Context = this
    // For example, an Activity wrapped twice is reached after two baseContext steps. A base
    // context that is neither an Activity nor a ContextWrapper ends the search with null.
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}

/**
 * A null receiver yields false. Only the fine-location rationale is queried.
 */
internal fun Activity?.shouldShowFineLocationRationale(): Boolean = this?.let {
    ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.ACCESS_FINE_LOCATION)
} ?: false

internal fun Context.openApplicationSettings() {
    startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        ),
    )
}
