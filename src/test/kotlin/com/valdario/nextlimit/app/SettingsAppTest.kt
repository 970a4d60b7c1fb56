/*
 * Drives the Settings screen end to end under Robolectric. Each test marks onboarding done in the
 * process-wide preferences store, launches MainActivity and taps the dashboard's settings entry.
 * From there it works only through an AppScreen helper that finds, clicks, slides and scrolls by
 * visible text. Assertions read both the on-screen texts and the stored UserPreferences, so a
 * change made through a row is checked in storage and again after the activity is rebuilt. Because
 * the store outlives each test, the @After hook puts it back to defaults.
 */
package com.valdario.nextlimit.app

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.data.di.UserPreferencesModule
import com.valdario.nextlimit.core.model.AnnouncementTiming
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.feature.settings.R
import com.valdario.nextlimit.testing.AppScreen
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Settings and About, reached from the dashboard as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsAppTest {
    /**
     * Serves both to resolve string resources and as the context the preferences store is opened
     * with.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built through the same module functions the app uses, so writes made here reach the store
     * the activity reads, and the activity's writes are visible here.
     */
    private val preferences = UserPreferencesModule.provideUserPreferencesRepository(
        UserPreferencesModule.provideUserPreferencesDataStore(app),
    )

    // The store is one per process: later tests start from the defaults again.
    @After
    fun resetPreferences() = runBlocking { preferences.update { UserPreferences() } }

    /** Starts the app with onboarding done and opens Settings from the dashboard. */
    private fun openSettings(): AppScreen {
        // This must run before the activity is built, so that the app opens on the dashboard where
        // the settings entry is clicked.
        runBlocking { preferences.update { it.copy(onboardingCompleted = true) } }
        // setup() takes the activity through create, start and resume, so its content exists
        // before the first click.
        val screen = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The label belongs to the dashboard module, hence the fully qualified R rather than the
        // settings R imported above.
        screen.click(app.getString(com.valdario.nextlimit.feature.dashboard.R.string.dashboard_settings))
        return screen
    }

    /** The current value a settings row shows after its title and description. */
    private fun AppScreen.valueOf(title: Int): String = texts().let { it[it.indexOf(app.getString(title)) + 2] }

    /**
     * Three phases, each on a new activity: every group heading can be reached; three rows are
     * changed and checked in storage; a later launch shows the stored values.
     */
    @Test
    fun everyGroupShowsAndChangesSurviveARestart() {
        var screen = openSettings()
        // The group's own text is passed as the assertion message, so a failure names the heading
        // that could not be scrolled to.
        for (group in listOf(
            R.string.settings_announcements, R.string.settings_audio, R.string.settings_driving,
            R.string.settings_map_data, R.string.settings_privacy, R.string.settings_diagnostics,
            R.string.settings_about, R.string.settings_debug,
        )) assertTrue(app.getString(group), screen.scrollTo(app.getString(group)))

        // A new activity, so the rows changed below are reached from the list's initial position
        // rather than after the scroll down to the debug group.
        screen = openSettings()
        // Clicking the row flips the switch, and false is expected below, so this relies on the
        // default being on after the reset.
        screen.click(app.getString(R.string.settings_increases_title))
        // The stored value is compared with AnnouncementTiming.LATE's lead time rather than a
        // literal, so retuning that constant does not break the test.
        screen.click(app.getString(R.string.settings_timing_late))
        // The test expects a slide to 0.9 of the track to store a confidence of 0.9, within 1e-6.
        screen.slide(app.getString(R.string.settings_confidence_title), 0.9f)
        // Reads the first emission of the store, that is, what was persisted rather than what the
        // UI shows.
        val saved = runBlocking { preferences.preferences.first() }
        assertEquals(false, saved.announcementPolicy.announceSpeedIncreases)
        assertEquals(AnnouncementTiming.LATE.baseLeadTimeSeconds, saved.announcementPolicy.baseLeadTimeSeconds, 0.0)
        assertEquals(0.9, saved.announcementPolicy.minimumConfidence.value, 1e-6)

        // Third launch: the rows must now render from the stored values alone.
        screen = openSettings()
        // valueOf takes the text two places after the title (title, description, value). For this
        // row that is the inactive label.
        assertEquals(app.getString(R.string.settings_inactive), screen.valueOf(R.string.settings_increases_title))
        assertEquals(app.getString(R.string.settings_timing_late), screen.valueOf(R.string.settings_timing_title))
        // A confidence of 0.9 is shown as the integer percent followed by a space and the percent
        // sign.
        assertEquals("90 %", screen.valueOf(R.string.settings_confidence_title))
    }

    @Test
    fun voicesComeFromTheEngineAndTheVoiceTestSpeaks() {
        // Both are registered before launch so the shadow engine reports them when the settings
        // screen queries languages and voices.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        ShadowTextToSpeech.addVoice(Voice("fr-local", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val screen = openSettings()
        // Robolectric's engine never reports its start by itself.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Success is delivered only after launch, once the settings screen has created its engine,
        // which is the instance returned as the last one.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The row label is formatted with the arguments 1 and fr-FR. It is found only if the
        // engine's single registered voice was listed.
        assertTrue(screen.scrollTo(app.getString(R.string.settings_speech_voice_local, 1, "fr-FR")))

        screen.click(app.getString(R.string.settings_test_voice))
        // waitFor rather than an immediate check, since the success text appears only after the
        // test phrase has been handed to the engine.
        assertTrue(screen.waitFor(app.getString(R.string.settings_test_voice_success)))
        // lastSpokenText is the exact string passed to the engine, so this pins the sample phrase
        // word for word.
        assertEquals("Limitation à 70 kilomètres heure dans 300 mètres.", shadowOf(engine).lastSpokenText)
    }

    @Test
    fun aboutShowsItsTexts() {
        val screen = openSettings()
        // The About entry sits below the visible part of the list, so it is scrolled into view
        // before the click.
        screen.scrollTo(app.getString(R.string.settings_about_open))
        screen.click(app.getString(R.string.settings_about_open))
        for (text in listOf(
            R.string.about_title, R.string.about_description, R.string.about_privacy,
            R.string.about_osm_attribution, R.string.about_osm_license,
        )) assertTrue(app.getString(text), screen.waitFor(app.getString(text)))
        // These two are checked as literals, so they also fix the wording of the default strings.
        assertTrue(screen.texts().containsAll(listOf("NextLimit", "Votre prochaine limitation, annoncée à temps.")))
    }
}
