/*
 * Tests SettingsViewModel with a FakeSpeechEngine, the real audio-focus controller on the
 * Robolectric application, a real session repository and a DataStore preferences repository whose
 * file each test chooses. DataStore works on its own threads, so awaitState polls uiState on real
 * time instead of suspending. One test points the file into a plain file so saves fail; the other
 * starts a drive and checks that the voice test refuses to speak.
 */
package com.valdario.nextlimit.feature.settings

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.valdario.nextlimit.core.data.audio.AndroidAudioFocusController
import com.valdario.nextlimit.core.data.audio.AndroidAudioFocusGatewayFactory
import com.valdario.nextlimit.core.data.preferences.DataStoreUserPreferencesRepository
import com.valdario.nextlimit.core.data.repository.DefaultDriveSessionRepository
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.testing.FakeSpeechEngine
import com.valdario.nextlimit.core.model.DriveSessionState
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Settings through its view model, with the DataStore preferences and the session repository. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsViewModelTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Tests move this repository between states to start a drive.
     */
    private val sessions = DefaultDriveSessionRepository()
    /**
     * Records initializations and announcements, which the voice test checks stay empty.
     */
    private val speech = FakeSpeechEngine()

    /**
     * Unconfined Main makes viewModelScope work start at once in the caller's thread.
     */
    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After fun tearDown() = Dispatchers.resetMain()

    /**
     * The clock always returns the same instant.
     */
    private fun viewModel(preferencesFile: File) = SettingsViewModel(
        speechEngine = speech,
        audioFocusController = AndroidAudioFocusController(AndroidAudioFocusGatewayFactory(RuntimeEnvironment.getApplication())),
        driveSessionRepository = sessions,
        userPreferencesRepository = DataStoreUserPreferencesRepository(PreferenceDataStoreFactory.create { preferencesFile }),
        clock = Clock { Instant.parse("2026-01-01T12:00:00Z") },
    )

    /** DataStore works on its own threads: wait for the state it leads to. */
    private fun SettingsViewModel.awaitState(condition: (SettingsUiState) -> Boolean): SettingsUiState {
        // 5 s deadline in nanoseconds; the condition is checked every 10 ms, and check throws
        // IllegalStateException with the last state once the time is up.
        val deadline = System.nanoTime() + 5_000_000_000
        while (!condition(uiState.value)) {
            check(System.nanoTime() < deadline) { "state not reached: ${uiState.value}" }
            Thread.sleep(10)
        }
        return uiState.value
    }

    @Test
    fun failedSaveShowsTheSaveErrorAndKeepsTheStoredValue() {
        // The preferences file's folder is a plain file, so DataStore cannot write it.
        val viewModel = viewModel(File(folder.newFile("not-a-folder"), "user_preferences.preferences_pb"))
        // Waits for loading to end so the change below is made against loaded preferences.
        viewModel.awaitState { !it.isLoading }

        viewModel.onAction(SettingsAction.SetVoiceAnnouncementsEnabled(false))

        val state = viewModel.awaitState { it.saveError != null }
        // The failed write shows as UPDATE_FAILED.
        assertEquals(SettingsSaveError.UPDATE_FAILED, state.saveError)
        // voiceAnnouncementsEnabled is still true, so the value that failed to save is not shown
        // as saved.
        assertTrue(state.preferences.voiceAnnouncementsEnabled)
    }

    @Test
    fun voiceTestReportsDrivingActiveWhileADriveRuns() {
        val viewModel = viewModel(File(folder.root, "user_preferences.preferences_pb"))
        viewModel.awaitState { !it.isLoading }
        // transitionTo suspends, so runBlocking drives STARTING and then ACTIVE.
        runBlocking {
            sessions.transitionTo(DriveSessionState.STARTING)
            sessions.transitionTo(DriveSessionState.ACTIVE)
        }

        viewModel.onTestVoice()

        // Once the state shows the drive as running, the voice test reports DRIVING_ACTIVE.
        assertEquals(VoiceTestStatus.DRIVING_ACTIVE, viewModel.awaitState { it.isDriveSessionRunning }.voiceTestStatus)
        // The engine was neither initialized nor asked to speak.
        assertTrue(speech.initializations.isEmpty() && speech.announcements.isEmpty())
    }
}
