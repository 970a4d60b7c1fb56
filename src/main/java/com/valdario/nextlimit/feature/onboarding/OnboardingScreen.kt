/*
 * Connects OnboardingViewModel to Android and draws the current onboarding step. The route
 * collects uiState, registers a multiple-permission launcher, and hands view-model events to
 * OnboardingEventCollector along with that launcher, the context and onFinish. Two paths read the
 * activity's fine-location rationale flag and pass it to the view model: a permission result, and
 * every ON_RESUME. OnboardingScreen is stateless. It renders progress, the body chosen by
 * uiState.step and the shared actions, and sends taps back through the callbacks it receives.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.model.AudioBehavior

@Composable
fun OnboardingRoute(
    onFinish: () -> Unit,
    onOpenOfflineMaps: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // recomposition follows only updates received while the screen is visible.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on context, so findActivity runs again only when the context changes, not on every
    // recomposition.
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The callback ignores the grant map passed to the lambda and forwards only the rationale
        // flag, read from the activity at result time.
        val shouldShowRationale = activity.shouldShowFineLocationRationale()
        viewModel.onLocationPermissionResult(
            shouldShowRationale = shouldShowRationale
        )
    }

    LaunchedEffect(viewModel) {
        // Collection restarts if a different viewModel is passed in.
        viewModel.events.collect(OnboardingEventCollector(locationPermissionLauncher, context, onFinish))
    }

    // Re-check the permission whenever the screen resumes, e.g. after returning from system settings.
    DisposableEffect(lifecycleOwner, activity, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshLocationPermission(
                    activity.shouldShowFineLocationRationale()
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect must end with a DisposableEffectResult. This one gets the owner and the
        // observer, and its dispose runs when any of the three keys changes or the route leaves
        // composition.
        OnboardingObserverDisposable(lifecycleOwner, observer)
    }

    // Bound method references keep OnboardingScreen free of view-model state, so any
    // OnboardingUiState can drive it.
    OnboardingScreen(
        uiState = uiState,
        onContinue = viewModel::onContinue,
        onRequestLocation = viewModel::onLocationPermissionRequest,
        onContinueWithoutLocation = viewModel::onContinueWithoutLocation,
        onTestVoice = viewModel::onTestVoice,
        onAudioBehaviorSelected = viewModel::onAudioBehaviorSelected,
        onOpenOfflineMaps = onOpenOfflineMaps,
        modifier = modifier
    )
}

@Composable
fun OnboardingScreen(
    uiState: OnboardingUiState,
    onContinue: () -> Unit,
    onRequestLocation: () -> Unit,
    onContinueWithoutLocation: () -> Unit,
    onTestVoice: () -> Unit,
    onAudioBehaviorSelected: (AudioBehavior) -> Unit,
    onOpenOfflineMaps: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Insets padding comes before verticalScroll, so the scroll viewport stays inside the
        // safe-drawing area. The 24 padding after it sits inside the scrolled content and moves
        // with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = NextLimitSpacing.space24,
                    vertical = NextLimitSpacing.space24
                ),
            verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space24),
            horizontalAlignment = Alignment.Start
        ) {
            OnboardingProgress(step = uiState.step)
            when (uiState.step) {
                OnboardingStep.ANTICIPATION -> AnticipationStep()
                OnboardingStep.PARALLEL_USE -> ParallelUseStep()
                OnboardingStep.LOCATION -> LocationStep(uiState = uiState)
                OnboardingStep.VOICE_TEST -> VoiceTestStep(
                    uiState = uiState,
                    onTestVoice = onTestVoice,
                    onAudioBehaviorSelected = onAudioBehaviorSelected,
                )
                OnboardingStep.MAP_DATA -> MapDataStep(
                    onOpenOfflineMaps = onOpenOfflineMaps,
                )
                // ReadyStep receives only the permission status, not the whole uiState.
                OnboardingStep.READY -> ReadyStep(locationPermissionStatus = uiState.locationPermissionStatus)
            }
            // The spacer is itself a child of the spacedBy column, so the gap above the actions is
            // 24 + 8 + 24 = 56 rather than 24.
            Spacer(Modifier.height(NextLimitSpacing.space8))
            OnboardingActions(
                uiState = uiState,
                onContinue = onContinue,
                onRequestLocation = onRequestLocation,
                onContinueWithoutLocation = onContinueWithoutLocation
            )
        }
    }
}
