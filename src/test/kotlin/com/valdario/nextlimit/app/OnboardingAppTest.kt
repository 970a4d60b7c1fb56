/*
 * Takes the app through onboarding from a first launch, answering the system permission prompts as
 * the user would. There are three paths: location granted through to a dashboard that survives a
 * restart, location denied with a rationale offering a retry or skipping, and location denied for
 * good leading to the app's system settings. Before each test the shared preferences go back to
 * their defaults. start() builds the activity and answers the notification prompt it opens first.
 * answerLocationPrompt then reaches the location step and sets the rationale flag before denying
 * or granting. That flag is what tells the two denial outcomes apart.
 */
package com.valdario.nextlimit.app

import android.Manifest
import android.provider.Settings
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.feature.dashboard.R as DashboardR
import com.valdario.nextlimit.feature.onboarding.R
import com.valdario.nextlimit.feature.settings.R as SettingsR
import com.valdario.nextlimit.testing.AppProcessTestRunner
import com.valdario.nextlimit.testing.AppScreen
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Onboarding from the app's start, as a user goes through it, with each answer to the location prompt. */
@RunWith(AppProcessTestRunner::class)
class OnboardingAppTest {
    private val application = RuntimeEnvironment.getApplication()
    private val preferences = AppHost().preferences

    /**
     * Looks the visible text up from its resource id, so the assertions follow the app's own
     * strings rather than copies of them.
     */
    private fun text(id: Int): String = application.getString(id)

    /** The preferences store outlives one test's application (a static of the class loader): start from a first launch. */
    @Before
    fun firstLaunch() = runBlocking { preferences.update { UserPreferences() } }

    /** Starts the app and lets the notification prompt it opens first be answered. */
    private fun start(): Pair<MainActivity, AppScreen> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The notification prompt is answered here, before any test step, so it cannot sit over
        // the onboarding screens.
        return activity to AppScreen(activity).apply { answerPermissionPrompt(granted = true) }
    }

    /** Walks the first two steps, asks for location and answers the system prompt as the user would. */
    private fun answerLocationPrompt(screen: AppScreen, granted: Boolean, rationale: Boolean) {
        // Two continues take the user past the first two steps to the location step.
        screen.click(text(R.string.onboarding_continue))
        screen.click(text(R.string.onboarding_continue))
        screen.clickExact(text(R.string.onboarding_location_authorize))
        // Set before the denial is answered, following Android's rule: denied with a rationale
        // means the app may ask again, denied without one means the user refused for good.
        shadowOf(application.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, rationale)
        // The prompt's answer lists the permissions that were requested, so this also checks that
        // fine location was among them.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in screen.answerPermissionPrompt(granted))
    }

    @Test
    fun sixStepsWithLocationGrantedLandOnTheDashboardForGood() {
        // A French voice is made available, so the voice test below can report success.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        val (activity, screen) = start()
        assertTrue(screen.waitFor("1/6"))
        answerLocationPrompt(screen, granted = true, rationale = false)
        assertTrue(screen.waitFor(text(R.string.onboarding_location_precise)))
        screen.click(text(R.string.onboarding_continue))

        screen.click(text(R.string.onboarding_voice_test))
        // Starts the speech engine after the test button is tapped, since the engine only exists
        // once the app asks for it.
        screen.startSpeechEngine()
        assertTrue(screen.waitFor(text(R.string.onboarding_voice_success)))
        assertEquals("NextLimit est prêt.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        screen.click(text(R.string.onboarding_audio_pause))
        // Settled first, so the write to the store finishes before the preference is read back.
        screen.settle()
        assertEquals(AudioBehavior.PAUSE_MEDIA, runBlocking { preferences.preferences.first().audioBehavior })
        screen.click(text(R.string.onboarding_continue))

        assertTrue(screen.waitFor("5/6"))
        // This action opens the offline maps screen, recognised by its description, and back
        // returns to the onboarding step.
        screen.click(text(R.string.onboarding_map_data_action))
        assertTrue(screen.waitFor(text(SettingsR.string.offline_maps_description)))
        activity.onBackPressedDispatcher.onBackPressed()
        screen.click(text(R.string.onboarding_continue))
        screen.click(text(R.string.onboarding_start))
        val start = text(DashboardR.string.dashboard_start)
        assertTrue(screen.waitFor(start))

        // A second activity built from scratch lands on the dashboard, which shows that completing
        // onboarding was stored and is not asked again.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(AppScreen(restarted).waitFor(start))
    }

    @Test
    fun deniedWithRationaleOffersRetryAndContinuingWithoutLocation() {
        val (_, screen) = start()
        answerLocationPrompt(screen, granted = false, rationale = true)
        // Both the denial message and the retry button must show, since a rationale means the app
        // can still ask.
        assertTrue(screen.waitFor(text(R.string.onboarding_location_denied)))
        assertTrue(screen.waitFor(text(R.string.onboarding_location_retry)))
        screen.click(text(R.string.onboarding_continue_without_location))
        // Skipping location moves on to the voice step.
        assertTrue(screen.waitFor(text(R.string.onboarding_voice_title)))
    }

    @Test
    fun permanentlyDeniedOpensTheAppSettings() {
        val (_, screen) = start()
        answerLocationPrompt(screen, granted = false, rationale = false)
        screen.click(text(R.string.onboarding_location_settings))
        val settings = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The intent targets this app's own details page through a package: URI.
        assertEquals("package:${application.packageName}", settings.dataString)
    }
}
