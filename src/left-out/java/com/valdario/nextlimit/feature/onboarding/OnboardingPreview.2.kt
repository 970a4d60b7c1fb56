/*
 * Renders the onboarding screen in three fixed states for Compose tooling previews. Each one is
 * wrapped in NextLimitTheme at 320 by 640 dp with a background. Every callback is an empty lambda,
 * so the previews show layout only and taps do nothing. The previews differ only in the
 * OnboardingUiState they pass.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.valdario.nextlimit.core.designsystem.NextLimitTheme
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.LocationPermissionStatus

/**
 * Sets only the step, so every other field keeps its default: permission NOT_REQUESTED, audio
 * DUCK, voice test IDLE, with no request or completion in progress.
 */
@Preview(name = "Onboarding ready", widthDp = 320, heightDp = 640, showBackground = true)
@Composable
private fun OnboardingPreview() {
    NextLimitTheme {
        OnboardingScreen(
            uiState = OnboardingUiState(step = OnboardingStep.READY),
            onNextStep = {},
            onStartValdario = {},
            onLocationPermissionResult = {},
            onOpenMapData = {},
            onBack = {},
            onOpenApplicationSettings = {},
            onContinue = {},
            onToggleVoice = {},
            onSetVoiceBehavior = {},
        )
    }
}

/**
 * This is the one preview that moves permission status off its default, showing the location step
 * after a denial.
 */
@Preview(name = "Onboarding location denied", widthDp = 320, heightDp = 640, showBackground = true)
@Composable
private fun OnboardingLocationDeniedPreview() {
    NextLimitTheme {
        OnboardingScreen(
            uiState = OnboardingUiState(
                step = OnboardingStep.LOCATION,
                locationPermissionStatus = LocationPermissionStatus.DENIED,
            ),
            onNextStep = {},
            onStartValdario = {},
            onLocationPermissionResult = {},
            onOpenMapData = {},
            onBack = {},
            onOpenApplicationSettings = {},
            onContinue = {},
            onToggleVoice = {},
            onSetVoiceBehavior = {},
        )
    }
}

/**
 * DUCK equals the default audioBehavior, so only the VOICE_TEST step sets this state apart from a
 * fresh one.
 */
@Preview(name = "Onboarding voice audio canal", widthDp = 320, heightDp = 640, showBackground = true)
@Composable
private fun OnboardingVoicePreview() {
    NextLimitTheme {
        OnboardingScreen(
            uiState = OnboardingUiState(
                step = OnboardingStep.VOICE_TEST,
                audioBehavior = AudioBehavior.DUCK,
            ),
            onNextStep = {},
            onStartValdario = {},
            onLocationPermissionResult = {},
            onOpenMapData = {},
            onBack = {},
            onOpenApplicationSettings = {},
            onContinue = {},
            onToggleVoice = {},
            onSetVoiceBehavior = {},
        )
    }
}
