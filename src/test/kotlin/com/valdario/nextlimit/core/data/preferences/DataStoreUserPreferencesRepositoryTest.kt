/*
 * Round-trips stored settings through a file-backed Preferences DataStore. One repository writes a
 * full UserPreferences and has its scope cancelled. A second repository opened on the same file
 * must read back an equal value, and clearing the one optional key must remove it.
 */
package com.valdario.nextlimit.core.data.preferences

import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.emptyPreferences
import com.valdario.nextlimit.core.model.AnnouncementPolicy
import com.valdario.nextlimit.core.model.AnnouncementTiming
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.OfflineUpdateNetworkPolicy
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.UserPreferences
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric because the Android DataStore reads android.os.Build.
@RunWith(RobolectricTestRunner::class)
class DataStoreUserPreferencesRepositoryTest {
    /**
     * A new folder for each test, so the preferences file never carries over between tests.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /** Opens the store as UserPreferencesModuleKt does (corrupt file → empty), on a temp file. */
    private fun openRepository(job: Job) = DataStoreUserPreferencesRepository(
        PreferenceDataStoreFactory.create(
            corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
            scope = CoroutineScope(Dispatchers.IO + job),
            produceFile = { File(folder.root, "user_preferences.preferences_pb") },
        ),
    )

    @Test
    fun updatesPersistToTheFileAndReadBack() = runBlocking {
        // speechVoiceId is set, not null, so that clearing it later is observable.
        val written = UserPreferences(
            voiceAnnouncementsEnabled = false,
            announcementPolicy = AnnouncementPolicy(
                currentSpeedLimitReminderIntervalMinutes = 7,
                minimumConfidence = ProviderConfidence(0.9),
                baseLeadTimeSeconds = AnnouncementTiming.EARLY.baseLeadTimeSeconds,
                maximumLeadDistanceMeters = 650.0,
            ),
            audioBehavior = AudioBehavior.PAUSE_MEDIA,
            speechLanguage = SpeechLanguage.ENGLISH,
            speechVoiceId = "en-gb-x-voice",
            speechRate = 0.9,
            debugSimulationSpeedKph = 130,
            offlineUpdateNetworkPolicy = OfflineUpdateNetworkPolicy.WIFI_AND_MOBILE,
        )
        // Each repository gets its own Job, so its DataStore scope can be shut down on its own.
        val writerJob = Job()
        openRepository(writerJob).update { written }
        // DataStore allows only one active instance per file in a process, so the writer's scope
        // must end before the same file is opened again.
        writerJob.cancelAndJoin()

        val readerJob = Job()
        val reopened = openRepository(readerJob)
        // Read back through a new instance, so the values come from the file rather than from the
        // writer's memory.
        assertEquals(written, reopened.preferences.first())
        // The voice id is the one optional key: clearing it must not leave the old id behind.
        reopened.update { it.copy(speechVoiceId = null) }
        assertEquals(written.copy(speechVoiceId = null), reopened.preferences.first())
        // Stops the reader's coroutines before the rule removes the folder.
        readerJob.cancelAndJoin()
    }
}
