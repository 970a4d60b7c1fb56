/*
 * Renders OnboardingScreen in three Compose previews. Each passes a different OnboardingUiState
 * and empty lambdas for every callback, so the default state, the location step with permission
 * denied and the voice test step can be viewed without any real actions.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.valdario.nextlimit.core.model.LocationPermissionStatus

@Preview(showBackground = true)
@Composable
private fun OnboardingDefaultPreview() {
    // Uses the constructor defaults, so the preview shows whatever step OnboardingUiState starts
    // with.
    OnboardingScreen(
        uiState = OnboardingUiState(),
        onContinue = {},
        onRequestPermission = {},
        onContinueWithoutLocation = {},
        onTestVoice = {},
        onComplete = {},
    )
}

@Preview(showBackground = true, name = "Onboarding GPS Denied")
@Composable
private fun OnboardingLocationPreview() {
    // Only step and permission status are overridden; other fields keep their defaults.
    OnboardingScreen(
        uiState = OnboardingUiState(
            step = OnboardingStep.LOCATION,
            locationPermissionStatus = LocationPermissionStatus.DENIED,
        ),
        onContinue = {},
        onRequestPermission = {},
        onContinueWithoutLocation = {},
        onTestVoice = {},
        onComplete = {},
    )
}

@Preview(showBackground = true, name = "Onboarding Voice")
@Composable
private fun OnboardingVoiceTestPreview() {
    OnboardingScreen(
        uiState = OnboardingUiState(step = OnboardingStep.VOICE_TEST),
        onContinue = {},
        onRequestPermission = {},
        onContinueWithoutLocation = {},
        onTestVoice = {},
        onComplete = {},
    )
}
