/*
 * Runs the app under Robolectric with onboarding marked done, walks from the dashboard into
 * Settings and then Diagnostics, and checks the four service rows and the network detail. It then
 * taps the JSON export, answers the document-creation picker itself with a content URI backed by
 * an in-memory buffer, and parses what the app wrote there. The preferences repository is built
 * from the same module providers the app uses, so the update before launch and the reset after
 * each test act on the store the activity reads.
 */
package com.valdario.nextlimit.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.data.di.UserPreferencesModule
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.feature.settings.R
import com.valdario.nextlimit.testing.AppScreen
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

/** Diagnostics, reached from the dashboard through Settings as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DiagnosticsAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = UserPreferencesModule.provideUserPreferencesRepository(
        UserPreferencesModule.provideUserPreferencesDataStore(app),
    )

    // The store is one per process: later tests start from the defaults again.
    @After
    fun resetPreferences() = runBlocking { preferences.update { UserPreferences() } }

    @Test
    fun showsLiveRowsAndExportsTheJsonToThePickedDocument() {
        // Set before the activity is built, so the app opens on the dashboard and the Settings
        // button exists for the first click.
        runBlocking { preferences.update { it.copy(onboardingCompleted = true) } }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = AppScreen(activity)
        screen.click(app.getString(com.valdario.nextlimit.feature.dashboard.R.string.dashboard_settings))
        // The diagnostics entry is scrolled onto the screen first, so the click that follows can
        // find it.
        screen.scrollTo(app.getString(R.string.settings_diagnostics_open))
        screen.click(app.getString(R.string.settings_diagnostics_open))
        for (row in listOf(R.string.diagnostics_position, R.string.diagnostics_map_data, R.string.diagnostics_audio, R.string.diagnostics_network)) {
            // Each row's label doubles as the assertion message, so a failure names the row that
            // never showed.
            assertTrue(app.getString(row), screen.waitFor(app.getString(row)))
        }
        // The network detail comes from the device's connectivity, here Robolectric's cellular network.
        assertTrue(screen.waitFor(app.getString(R.string.diagnostics_network_status) + " : cellular"))

        screen.click(app.getString(R.string.diagnostics_export_json))
        // Peeking leaves the started intent queued; receiveResult below answers that same request.
        val picker = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val document = Uri.parse("content://com.example.documents/document/1")
        val written = ByteArrayOutputStream()
        // Registered before the result is delivered, so the app's write to this URI lands in the
        // buffer rather than failing.
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))

        assertTrue(screen.waitFor(app.getString(R.string.diagnostics_export_success)))
        val json = JSONObject(written.toString(Charsets.UTF_8.name()))
        assertEquals("NextLimit", json.getString("product"))
        // Set equality fails on a missing service key and also on an extra one.
        assertEquals(setOf("position", "map_data", "audio", "network"), json.getJSONObject("services").keys().asSequence().toSet())
        // Only the prefix is checked, matching the on-screen " : cellular" detail that may carry
        // more after it.
        assertTrue(json.getJSONObject("details").getString("network_status").startsWith("cellular"))
    }
}
