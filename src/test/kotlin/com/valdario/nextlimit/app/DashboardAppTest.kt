/*
 * Runs one dashboard session from start to finish. A start is first refused for lack of precise
 * location, then succeeds after the grant, with AppHost running the service. The session is
 * stopped and the service destroyed, and then the dashboard's navigation buttons are followed.
 * Preconditions are set before each test through the app's own preferences and offline maps
 * manager.
 */
package com.valdario.nextlimit.app

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.feature.dashboard.R
import com.valdario.nextlimit.feature.driving.R as DrivingR
import com.valdario.nextlimit.feature.settings.R as SettingsR
import com.valdario.nextlimit.testing.AppProcessTestRunner
import com.valdario.nextlimit.testing.AppScreen
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The dashboard from the app's start, after onboarding: starting and stopping a session, and where its buttons lead. */
@RunWith(AppProcessTestRunner::class)
class DashboardAppTest {
    private val application = RuntimeEnvironment.getApplication()
    private val host = AppHost()

    private fun text(id: Int): String = application.getString(id)

    /** Onboarding done (the driving screen left to its button), FR-TEST installed, a French voice installed. */
    @Before
    fun onboardingDoneAndMapInstalled() {
        // autoOpenDrivingScreen is false, so the dashboard stays on screen after a start and its
        // texts can be checked.
        runBlocking { host.preferences.update { UserPreferences(onboardingCompleted = true, autoOpenDrivingScreen = false) } }
        host.installRegion()
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
    }

    @Test
    fun sessionStartsOnlyWithPreciseLocationAndRunsInTheForeground() {
        val screen = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // Refusing the prompt leaves the dashboard offering the notification settings button,
        // which is clicked next.
        screen.answerPermissionPrompt(granted = false)
        screen.click(text(R.string.dashboard_open_notification_settings))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(application).nextStartedActivity.action)

        val start = text(R.string.dashboard_start)
        screen.click(start)
        // Without location permission the controller refuses before sending any intent, so AppHost
        // finds no service to run.
        assertNull(host.runStartedService())
        assertTrue(text(R.string.dashboard_precise_location_required) in screen.texts())

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        screen.click(start)
        // After the grant, a start intent reaches DrivingForegroundService, which AppHost creates
        // and runs.
        val service = checkNotNull(host.runStartedService())
        screen.startSpeechEngine()
        assertTrue(screen.waitFor(text(R.string.dashboard_session_active)))
        // The same id is looked up in the notification manager below, both while the session runs
        // and after the service is destroyed.
        assertEquals(1907, shadowOf(service).lastForegroundNotificationId)
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        assertNotNull(notifications.getNotification(1907))
        assertFalse(text(R.string.dashboard_precise_location_required) in screen.texts())

        screen.click(text(R.string.dashboard_stop))
        // The stop intent reaches the same service instance, which must then stop itself.
        host.runStartedService()
        assertTrue(screen.waitFor(text(R.string.dashboard_ready_to_drive)))
        // destroyStoppedService fails unless the service stopped itself. Its notification must be
        // gone once it is destroyed.
        host.destroyStoppedService()
        assertNull(notifications.getNotification(1907))

        // Navigation is checked after the session: driving mode shows its inactive state, and its
        // dashboard button leads back to where settings can be opened.
        screen.click(text(R.string.dashboard_driving_mode))
        assertTrue(screen.waitFor(text(DrivingR.string.driving_inactive)))
        screen.click(text(DrivingR.string.driving_dashboard))
        screen.click(text(R.string.dashboard_settings))
        assertTrue(screen.waitFor(text(SettingsR.string.settings_description)))
    }
}
