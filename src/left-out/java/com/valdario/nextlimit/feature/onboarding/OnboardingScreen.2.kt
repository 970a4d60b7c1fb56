/*
 * Connects onboarding to its view model: uiState flows into OnboardingScreen, and user actions go
 * back as view model method references. One-shot events from viewModel.events navigate, launch the
 * fine location permission request, or speak the voice test text. The permission result goes to
 * handlePermissionResult, and lifecycle handling is passed to observeLifecycle.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// The onboarding route gathers the view model state, the activity and lifecycle,
// the permission launcher and the effects, then hands the callbacks to OnboardingScreen.
@Composable
fun OnboardingRoute(
    onContinue: () -> Unit,
    onOpenOfflineMaps: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on context, so the activity lookup reruns only when the context changes.
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val ttsManager = remember(context) { OnboardingEntryPoint.ttsManager(context) }
    val speechEngine = rememberTtsSpeechEngine(ttsManager)

    // The launcher is registered during composition, before the effect below can call launch on
    // it.
    val permissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            handlePermissionResult(viewModel, activity, result)
        }

    // Keyed on viewModel and activity: if either changes, collection restarts and the permission
    // state is refreshed with the new activity's rationale flag.
    LaunchedEffect(viewModel, activity) {
        viewModel.refreshLocationPermission(
            shouldShowRequestRationale = activity.shouldShowFineLocationRationale(),
        )
        // collect suspends for the effect's lifetime, so the refresh above must come first to run
        // at all.
        viewModel.events.collect { event ->
            when (event) {
                OnboardingEvent.Continue -> onContinue()
                OnboardingEvent.RequestLocationPermission ->
                    permissionLauncher.launch(FineLocationPermissionArray)
                is OnboardingEvent.SpeakGuidanceTest -> {
                    speechEngine.speak(event.text)
                }
            }
        }
    }

    // Passing the DisposableEffectScope lets observeLifecycle build the onDispose result this
    // effect requires.
    DisposableEffect(lifecycleOwner, activity, viewModel) {
        observeLifecycle(
            lifecycleOwner = lifecycleOwner,
            viewModel = viewModel,
            activity = activity,
            scope = this,
        )
    }

    val state = uiState

    OnboardingScreen(
        state = state,
        onContinue = viewModel::onContinue,
        onRequestLocationPermission = viewModel::onLocationPermissionRequest,
        onContinueWithoutLocation = viewModel::onContinueWithoutLocation,
        onTestVoice = viewModel::onTestVoice,
        onAudioBehaviorSelected = viewModel::onAudioBehaviorSelected,
        onOpenOfflineMaps = onOpenOfflineMaps,
        modifier = modifier,
    )
}
