package com.valdario.nextlimit.app

import android.os.Looper
import android.os.SystemClock
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.data.di.UserPreferencesModule
import com.valdario.nextlimit.testing.AppScreen
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The drive simulator, reached from the app's start as a user would: settings, then diagnostics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DriveSimulatorAppTest {
    /** Lets host time pass, which drives the simulator's playback, until [text] shows; returns how long that took. */
    private fun AppScreen.passUntil(text: String): Long {
        // SystemClock here is the looper's clock, which idleFor moves. The measured time is host
        // time, not wall time.
        val start = SystemClock.uptimeMillis()
        while (texts().none { text in it }) {
            // Bounded at 10 s of host time, so a text that never shows fails with the screen's
            // texts instead of looping forever.
            check(SystemClock.uptimeMillis() - start < 10_000) { "\"$text\" never showed: ${texts()}" }
            // Playback only advances as the main looper's clock is moved, 100 ms at a time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            settle(1)
        }
        return SystemClock.uptimeMillis() - start
    }

    @Test
    fun scenarioPlaysItsDecisionsAndFollowsSpeedChipsAndTimeline() {
        val app = RuntimeEnvironment.getApplication()
        val preferences = UserPreferencesModule.provideUserPreferencesRepository(UserPreferencesModule.provideUserPreferencesDataStore(app))
        runBlocking { preferences.update { it.copy(onboardingCompleted = true) } }
        val screen = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.click("Réglages")
        assertTrue(screen.scrollTo("Ouvrir les diagnostics"))
        screen.click("Ouvrir les diagnostics")
        screen.click("Simulateur de conduite")

        // The chosen scenario shows its first frame: 270 m before the 70 limit, too early to speak.
        screen.choose("Urban 50 → 30", "Country 90 → 70")
        assertTrue(screen.texts().containsAll(listOf("0:00 / 0:06", "70 km/h dans 270 m", "WAIT : OUTSIDE_LEAD_WINDOW")))

        // At ×1 a second of the scenario takes a second; at ×5 the next two take well under one,
        // and the overlay shows the change spoken once inside the lead window.
        screen.click("Lecture")
        // At ×1, reaching 0:01 must take at least the full 1 000 ms of host time.
        assertTrue(screen.passUntil("0:01 / 0:06") >= 1_000)
        screen.click("×5")
        // At ×5, two scenario seconds take about 400 ms, well below 1 000.
        assertTrue(screen.passUntil("SPEAK : LEAD_WINDOW_REACHED") < 1_000)
        assertTrue(screen.texts().containsAll(listOf("0:03 / 0:06", "Limitation à 70 kilomètres heure dans 200 mètres.")))

        // Paused, the timeline scrubs back to the start and the overlay with it.
        screen.click("Pause")
        // 0f is the slider's start, the scenario's 0:00.
        screen.slide("Chronologie", 0f)
        assertTrue(screen.texts().containsAll(listOf("Lecture", "0:00 / 0:06", "70 km/h dans 270 m")))
    }
}
