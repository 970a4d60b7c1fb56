/*
 * Builds the onboarding step that lets the user try the spoken voice and choose how other audio
 * behaves while it speaks. Everything shown is read from OnboardingUiState, and user actions go
 * out only through the two callbacks, so the screen changes only after the caller updates that
 * state.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.SecondaryDriveButton
import com.valdario.nextlimit.core.model.AudioBehavior

/**
 * Emits several siblings with no container of its own, so the caller's layout decides how they are
 * arranged and spaced.
 */
@Composable
internal fun VoiceTestStep(
    uiState: OnboardingUiState,
    onTestVoice: () -> Unit,
    onAudioBehaviorSelected: (AudioBehavior) -> Unit,
) {
    StepHeader(
        title = stringResource(R.string.onboarding_voice_title),
        body = stringResource(R.string.onboarding_voice_body),
    )
    // The test button stays disabled while the voice engine is starting or speaking.
    SecondaryDriveButton(
        text = stringResource(R.string.onboarding_voice_test),
        onClick = onTestVoice,
        modifier = Modifier.fillMaxWidth(),
        enabled = uiState.voiceTestStatus != VoiceTestStatus.INITIALIZING &&
            uiState.voiceTestStatus != VoiceTestStatus.SPEAKING,
    )
    // The text and its colour both come from voiceTestStatus. As a polite live region, each status
    // change is read out by screen readers once current speech ends, without interrupting it.
    Text(
        text = uiState.voiceTestStatus.label(),
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
        color = uiState.voiceTestStatus.color(),
        textAlign = TextAlign.Center,
        style = NextLimitTypography.caption,
    )
    // Heading semantics let screen-reader users jump straight to this section.
    Text(
        text = stringResource(R.string.onboarding_audio_behavior_title),
        modifier = Modifier.semantics { heading() },
        color = MaterialTheme.colorScheme.onBackground,
        style = NextLimitTypography.status,
    )
    PremiumCard(modifier = Modifier.fillMaxWidth()) {
        // The two options act as a single choice, each selected only when uiState.audioBehavior
        // matches it. If that value is anything else, neither option shows as selected.
        AudioBehaviorOption(
            label = stringResource(R.string.onboarding_audio_duck),
            selected = uiState.audioBehavior == AudioBehavior.DUCK,
            onClick = { onAudioBehaviorSelected(AudioBehavior.DUCK) },
        )
        AudioBehaviorOption(
            label = stringResource(R.string.onboarding_audio_pause),
            selected = uiState.audioBehavior == AudioBehavior.PAUSE_MEDIA,
            onClick = { onAudioBehaviorSelected(AudioBehavior.PAUSE_MEDIA) },
        )
    }
}
