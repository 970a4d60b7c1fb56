package com.valdario.nextlimit.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.data.di.UserPreferencesModule
import com.valdario.nextlimit.service.driving.DrivingForegroundService
import com.valdario.nextlimit.testing.AppScreen
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** GPS replay, reached from the app's start as a user would: settings, then diagnostics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GpsReplayAppTest {
    /** Plays the documents app the user picks the trace in: it gives each document its name. */
    class TraceDocuments : ContentProvider() {
        /**
         * Registered by authority in the test, not started by the system.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri) = "application/gpx+xml"
        /**
         * Only reads are needed: every write does nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * The engine already played into its started state, so each new engine is started once only.
     */
    private var engine: TextToSpeech? = null

    /** Waits for [text] while playing the speech engine, which under Robolectric never reports its start by itself. */
    private fun AppScreen.waitWithSpeech(text: String): Boolean {
        // 50 rounds of up to 200 ms: about 10 s in all.
        repeat(50) {
            // An instance other than the last one seen is an engine the app created since; a fresh
            // session creates its own.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== engine }?.let {
                engine = it
                shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            if (waitFor(text, 200)) return true
        }
        return false
    }

    private fun AppScreen.openGpsReplay() {
        click("Réglages")
        assertTrue(scrollTo("Ouvrir les diagnostics"))
        click("Ouvrir les diagnostics")
        click("Replay GPS")
    }

    @Test
    fun importedTraceFeedsTheSessionAndAnswersPauseRestartAndLiveGps() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        val preferences = UserPreferencesModule.provideUserPreferencesRepository(UserPreferencesModule.provideUserPreferencesDataStore(app))
        runBlocking { preferences.update { it.copy(onboardingCompleted = true, autoOpenDrivingScreen = true) } }
        // 21 fixes a second apart eastwards along Avenue des Tilleuls, about 57 km/h.
        val trace = Uri.parse("content://traces/tilleuls.gpx")
        // 0.0002° of longitude at 45° latitude is about 15.7 m. One fix a second gives about 57
        // km/h. "%02d" keeps the seconds valid in the ISO time, 00 to 20.
        val points = (0..20).joinToString("") { i ->
            "<trkpt lat=\"45.0\" lon=\"${1.0 + i * 0.0002}\"><time>2025-06-01T08:00:${"%02d".format(i)}Z</time></trkpt>"
        }
        // The authority matches the trace's, so the name query reaches TraceDocuments.
        Robolectric.setupContentProvider(TraceDocuments::class.java, "traces")
        // The GPX body is what the app reads when it opens the trace's uri.
        shadowOf(app.contentResolver).registerInputStream(trace, "<gpx><trk><trkseg>$points</trkseg></trk></gpx>".byteInputStream())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = AppScreen(activity)
        screen.openGpsReplay()

        // The picker's answer is the trace: its name and point count show.
        screen.click("Importer GPX / GeoJSON")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(trace))
        // "0/21": at point 0 of the 21 imported.
        assertTrue(screen.waitFor("tilleuls.gpx") && screen.waitFor("ready · 0/21"))

        // Play asks for the session, whose service Android starts; the session reads the replay,
        // which runs only while it is read, and opens the driving screen.
        screen.click("Lancer")
        // Robolectric records the start instead of running it; the service is built from that very
        // intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(DrivingForegroundService::class.java.name, start.component?.className)
        // startId 1; the stop later arrives as startId 2 on the same service.
        val service = Robolectric.buildService(DrivingForegroundService::class.java, start).create().startCommand(0, 1)
        assertTrue(screen.waitWithSpeech("Tableau de bord"))
        screen.click("Tableau de bord")
        screen.openGpsReplay()
        // Any count other than 0 shows the session has been reading the replay.
        assertTrue(screen.texts().any { it.startsWith("playing · ") && !it.startsWith("playing · 0/") })

        // Pause holds the position, restart rewinds, live GPS drops the trace.
        screen.click("Pause")
        val paused = screen.texts().first { it.startsWith("paused · ") }
        // Real time longer than the 1 s between fixes, so a running replay would have moved on.
        Thread.sleep(1_200)
        screen.settle()
        assertTrue(paused in screen.texts())
        screen.click("Recommencer")
        assertTrue(screen.waitFor("ready · 0/21"))
        screen.click("Utiliser le GPS réel")
        // Live GPS holds no trace points: 0 of 0.
        assertTrue(screen.waitFor("live_gps · 0/0") && screen.waitFor("Aucune trace"))

        screen.click("Arrêter")
        // Stop reaches the service as a new start command on the running instance.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        screen.settle()
    }
}
