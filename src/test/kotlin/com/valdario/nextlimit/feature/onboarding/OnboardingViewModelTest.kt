/*
 * Steps through OnboardingViewModel with the real permission manager over Robolectric shadow
 * grants, a DataStore preferences repository on a temporary file, a FakeSpeechEngine and a clock
 * fixed to one instant. Main is Dispatchers.Unconfined, so view-model work starts inside the
 * calling method, while DataStore works on IO; the tests run in runBlocking on real time, and the
 * helpers wait for the next event or a matching state for up to 5 s. Every view model is recorded
 * so tearDown can cancel its scope, then reset Main and stop the DataStore job.
 */
package com.valdario.nextlimit.feature.onboarding

import android.Manifest
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.data.permission.AndroidPermissionManager
import com.valdario.nextlimit.core.data.preferences.DataStoreUserPreferencesRepository
import com.valdario.nextlimit.core.domain.testing.FakeSpeechEngine
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.LocationPermissionStatus
import com.valdario.nextlimit.core.model.SpeechEngineState
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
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
import org.robolectric.Shadows.shadowOf

/** The onboarding steps' rules, through the view model with the app's permission manager and preferences store. */
@RunWith(RobolectricTestRunner::class)
class OnboardingViewModelTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Grants made through shadowOf on this application are what AndroidPermissionManager reads.
     */
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Parent of the DataStore scope, so tearDown can stop its IO work.
     */
    private val storeJob = Job()
    /**
     * Each test gets its own preferences file in the temporary folder, so saved choices never
     * carry over.
     */
    private val preferences = DataStoreUserPreferencesRepository(
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + storeJob)) {
            File(folder.root, "user_preferences.preferences_pb")
        },
    )

    /**
     * Kept so tearDown can cancel each view model's scope.
     */
    private val viewModels = mutableListOf<OnboardingViewModel>()

    /**
     * Each call gets a new FakeSpeechEngine unless one is passed; the clock lambda always returns
     * the same instant.
     */
    private fun viewModel(speech: FakeSpeechEngine = FakeSpeechEngine()) =
        OnboardingViewModel(AndroidPermissionManager(application), speech, preferences) { Instant.parse("2026-01-01T10:00:00Z") }
            .also { viewModels += it }

    /**
     * Takes the next one-shot event; after 5000 ms the timeout throws instead of letting the test
     * hang.
     */
    private suspend fun OnboardingViewModel.nextEvent() = withTimeout(5_000) { events.first() }

    /**
     * Returns the first uiState that passes test, with the same 5000 ms limit.
     */
    private suspend fun OnboardingViewModel.awaitState(test: (OnboardingUiState) -> Boolean) =
        withTimeout(5_000) { uiState.first(test) }

    /**
     * Unconfined Main makes view-model coroutines start at once in the caller's thread.
     */
    @Before
    fun setMain() = Dispatchers.setMain(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        viewModels.forEach { it.viewModelScope.cancel() }
        Dispatchers.resetMain()
        storeJob.cancel()
    }

    @Test
    fun locationIsAskedBeforeItCanBeSkippedAndBlockedOnesGoToSettings() = runBlocking<Unit> {
        val viewModel = viewModel()
        // Three continues reach the location step; skipping is refused while precise location is
        // missing and it was never asked for.
        repeat(3) { viewModel.onContinue() }
        viewModel.onContinueWithoutLocation()
        assertEquals("no precise location, never asked", OnboardingStep.LOCATION, viewModel.uiState.value.step)

        // A request both emits RequestLocationPermission and records locationPermissionRequested
        // in preferences.
        viewModel.onLocationPermissionRequest()
        assertEquals(OnboardingEvent.RequestLocationPermission, viewModel.nextEvent())
        assertTrue(preferences.preferences.first().locationPermissionRequested)
        // A denial with no rationale to show counts as PERMANENTLY_DENIED, after which a request
        // opens the app settings instead.
        viewModel.onLocationPermissionResult(shouldShowRationale = false)
        assertEquals(LocationPermissionStatus.PERMANENTLY_DENIED, viewModel.uiState.value.locationPermissionStatus)
        viewModel.onLocationPermissionRequest()
        assertEquals(OnboardingEvent.OpenApplicationSettings, viewModel.nextEvent())

        // Once asked, skipping is allowed and moves on to the voice test.
        viewModel.onContinueWithoutLocation()
        assertEquals(OnboardingStep.VOICE_TEST, viewModel.uiState.value.step)
    }

    @Test
    fun voiceTestSpeaksOnlyWithAReadyEngine() = runBlocking<Unit> {
        val speech = FakeSpeechEngine()
        val viewModel = viewModel(speech)
        // The default fake engine becomes ready, so the fixed announcement is spoken once and the
        // status becomes SUCCESS.
        viewModel.onTestVoice()
        viewModel.awaitState { it.voiceTestStatus == VoiceTestStatus.SUCCESS }
        assertEquals(listOf(OnboardingViewModel.VOICE_TEST_ANNOUNCEMENT), speech.announcements.map { it.text })

        // An engine whose language is unavailable turns the voice test into ERROR.
        val silent = viewModel(FakeSpeechEngine(stateAfterInitialization = SpeechEngineState.LANGUAGE_UNAVAILABLE))
        silent.onTestVoice()
        silent.awaitState { it.voiceTestStatus == VoiceTestStatus.ERROR }
    }

    @Test
    fun preciseLocationLeadsOnAndChoicesAreSavedBeforeFinishing() = runBlocking<Unit> {
        val viewModel = viewModel()
        // Chosen first so the test can check that the choice is still saved at the end.
        viewModel.onAudioBehaviorSelected(AudioBehavior.PAUSE_MEDIA)
        repeat(2) { viewModel.onContinue() }
        // A grant made in the system dialog or settings counts once the screen refreshes.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant above counts only after this refresh.
        viewModel.refreshLocationPermission(shouldShowRationale = false)
        repeat(4) { viewModel.onContinue() }
        // Completed follows the saves, so the preferences read right after it already hold
        // onboardingCompleted and PAUSE_MEDIA.
        assertEquals(OnboardingEvent.Completed, viewModel.nextEvent())
        val saved = preferences.preferences.first()
        assertTrue(saved.onboardingCompleted)
        assertEquals(AudioBehavior.PAUSE_MEDIA, saved.audioBehavior)
    }
}
