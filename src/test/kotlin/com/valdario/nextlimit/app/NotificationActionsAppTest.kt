/*
 * Drives a session started from the dashboard and taps the driving notification's mute and stop
 * actions, checking what the speech engine said and that the notification goes away. Each test
 * starts from onboarding done, the FR-TEST region installed, location and notification permissions
 * granted and a French voice available. An AppHost runs each service start the app or a tapped
 * action produces, and feeds position fixes measured in metres before the speed-limit change. The
 * order matters: the service runs before the speech engine starts, and mute is tapped before the
 * fixes that would bring the drop's announcement.
 */
package com.valdario.nextlimit.app

import android.Manifest
import android.app.NotificationManager
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.feature.dashboard.R as DashboardR
import com.valdario.nextlimit.feature.driving.R as DrivingR
import com.valdario.nextlimit.service.driving.R
import com.valdario.nextlimit.testing.AppProcessTestRunner
import com.valdario.nextlimit.testing.AppScreen
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The driving notification's actions, tapped during a drive started from the app's dashboard. */
@RunWith(AppProcessTestRunner::class)
class NotificationActionsAppTest {
    private val application = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    /**
     * The shadowed manager keeps posted notifications, so the test can look one up by its id and
     * read its actions.
     */
    private val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))

    /** Onboarding done, FR-TEST installed, location and notifications allowed, a French voice installed. */
    @Before
    fun sessionPreconditions() {
        // A fresh UserPreferences with only onboarding set, so every other preference starts at
        // its default in each test.
        runBlocking { host.preferences.update { UserPreferences(onboardingCompleted = true) } }
        host.installRegion()
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
    }

    /** Taps the notification's action named [title]; Android hands its intent to the service. */
    private fun tapAction(title: Int) {
        // single() throws unless exactly one action carries the title, and send() fires that
        // action's pending intent.
        notifications.getNotification(1907).actions.single { it.title == application.getString(title) }.actionIntent.send()
        host.runStartedService()
    }

    @Test
    fun muteSilencesAnnouncementsAndStopEndsTheSession() {
        val screen = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.click(application.getString(DashboardR.string.dashboard_start))
        host.runStartedService()
        screen.startSpeechEngine()
        // A lambda, so each call re-reads the spoken list of whichever engine was created last.
        val spoken = { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList }
        // 300 m before the drop to 30 the current limit is announced; from about 260 m on, the drop is.
        host.fix(screen, metersBeforeChange = 300.0)
        // Settles one step at a time until the first announcement arrives, at most 250 times; once
        // something is spoken, the remaining iterations do nothing.
        repeat(250) { if (spoken().isEmpty()) screen.settle(1) }
        assertEquals(listOf("Zone 50 kilomètres heure."), spoken())

        tapAction(R.string.driving_notification_action_mute)
        // These fixes cross the point about 260 m out where the drop would be announced, so an
        // unchanged list shows that mute held.
        for (meters in listOf(286.0, 272.0, 258.0, 244.0)) host.fix(screen, meters)
        // Gives any announcement time to come through before the list is checked.
        screen.settle(50)
        assertEquals(listOf("Zone 50 kilomètres heure."), spoken())

        tapAction(R.string.driving_notification_action_stop)
        assertTrue(screen.waitFor(application.getString(DrivingR.string.driving_inactive)))
        // The service is destroyed before the check, since the notification is looked up only
        // after the session ends.
        host.destroyStoppedService()
        assertNull(notifications.getNotification(1907))
    }
}
