package com.valdario.nextlimit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.valdario.nextlimit.core.designsystem.NextLimitTheme
import com.valdario.nextlimit.service.driving.DrivingSessionController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The app's single activity: shows NextLimitApp and hands it the session controls.
 *
 * On API 33+ it asks for POST_NOTIFICATIONS once, so the driving notification can show; a refusal
 * is passed on so the dashboard can point to the notification settings.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var drivingSessionController: DrivingSessionController

    /**
     * Compose state, so setting it from the permission callback recomposes NextLimitApp.
     */
    private var notificationPermissionDenied by mutableStateOf(false)

    /**
     * Registered in a field initializer, that is, before the activity starts, which
     * registerForActivityResult requires.
     */
    private val notificationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notificationPermissionDenied = !granted
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            NextLimitTheme {
                NextLimitApp(
                    actions = NextLimitAppActions(
                        onStartSession = { drivingSessionController.startSession() },
                        onStopSession = { drivingSessionController.stopSession() },
                        onOpenNotificationSettings = ::openNotificationSettings,
                    ),
                    notificationPermissionDenied = notificationPermissionDenied,
                )
            }
        }
        // Only on a fresh start. After a recreation savedInstanceState is non-null, so the request
        // is not repeated.
        if (savedInstanceState == null) requestNotificationPermission()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that there is nothing
        // to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The dialog is requested only when the permission is missing; an existing grant
            // leaves notificationPermissionDenied false.
            notificationPermissionRequest.launch(permission)
        }
    }

    private fun openNotificationSettings() {
        // Opens the system notification page for this app's package.
        startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
        )
    }
}
