package com.valdario.nextlimit.feature.onboarding

import com.valdario.nextlimit.core.domain.PermissionManager
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.domain.testing.FakeSpeechEngine
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.LocationPermissionStatus
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.UserPreferences
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The onboarding steps' rules, through the view model. */
class OnboardingViewModelTest {
    private val preferences = MutableStateFlow(UserPreferences())
    private val events = mutableListOf<OnboardingEvent>()

    private fun TestScope.viewModel(speech: FakeSpeechEngine = FakeSpeechEngine()): OnboardingViewModel {
        Dispatchers.setMain(UnconfinedTestDispatcher(testScheduler))
        val viewModel = OnboardingViewModel(
            object : PermissionManager {
                override fun getLocationPermissionStatus(hasRequestedBefore: Boolean, shouldShowRationale: Boolean) = when {
                    !hasRequestedBefore -> LocationPermissionStatus.NOT_REQUESTED
                    shouldShowRationale -> LocationPermissionStatus.DENIED
                    else -> LocationPermissionStatus.PERMANENTLY_DENIED
                }
            },
            speech,
            object : UserPreferencesRepository {
                override val preferences = this@OnboardingViewModelTest.preferences
                override suspend fun update(transform: (UserPreferences) -> UserPreferences) = preferences.update(transform)
            },
            { Instant.parse("2026-01-01T10:00:00Z") },
        )
        backgroundScope.launch { viewModel.events.collect { events += it } }
        return viewModel
    }

    @After
    fun resetMain() = Dispatchers.resetMain()

    @Test
    fun locationIsAskedBeforeItCanBeSkippedAndBlockedOnesGoToSettings() = runTest(UnconfinedTestDispatcher()) {
        val viewModel = viewModel()
        repeat(3) { viewModel.onContinue() }
        viewModel.onContinueWithoutLocation()
        assertEquals("no precise location, never asked", OnboardingStep.LOCATION, viewModel.uiState.value.step)

        viewModel.onLocationPermissionRequest()
        assertEquals(listOf<OnboardingEvent>(OnboardingEvent.RequestLocationPermission), events)
        assertTrue(preferences.value.locationPermissionRequested)
        viewModel.onLocationPermissionResult(shouldShowRationale = false)
        assertEquals(LocationPermissionStatus.PERMANENTLY_DENIED, viewModel.uiState.value.locationPermissionStatus)
        viewModel.onLocationPermissionRequest()
        assertEquals(OnboardingEvent.OpenApplicationSettings, events.last())

        viewModel.onContinueWithoutLocation()
        assertEquals(OnboardingStep.VOICE_TEST, viewModel.uiState.value.step)
    }

    @Test
    fun voiceTestSpeaksOnlyWithAReadyEngine() = runTest(UnconfinedTestDispatcher()) {
        val speech = FakeSpeechEngine()
        val viewModel = viewModel(speech)
        viewModel.onTestVoice()
        assertEquals(VoiceTestStatus.SUCCESS, viewModel.uiState.value.voiceTestStatus)
        assertEquals(listOf(OnboardingViewModel.VOICE_TEST_ANNOUNCEMENT), speech.announcements.map { it.text })

        val silent = viewModel(FakeSpeechEngine(stateAfterInitialization = SpeechEngineState.LANGUAGE_UNAVAILABLE))
        silent.onTestVoice()
        assertEquals(VoiceTestStatus.ERROR, silent.uiState.value.voiceTestStatus)
    }

    @Test
    fun audioChoiceAndCompletionAreSavedBeforeFinishing() = runTest(UnconfinedTestDispatcher()) {
        val viewModel = viewModel()
        viewModel.onAudioBehaviorSelected(AudioBehavior.PAUSE_MEDIA)
        assertEquals(AudioBehavior.PAUSE_MEDIA, preferences.value.audioBehavior)

        repeat(2) { viewModel.onContinue() }
        viewModel.onLocationPermissionRequest()
        viewModel.onLocationPermissionResult(shouldShowRationale = true)
        viewModel.onContinueWithoutLocation()
        repeat(3) { viewModel.onContinue() }
        assertEquals(OnboardingEvent.Completed, events.last())
        assertTrue(preferences.value.onboardingCompleted)
    }
}
