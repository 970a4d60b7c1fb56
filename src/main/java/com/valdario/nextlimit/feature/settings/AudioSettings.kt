/*
 * Renders the audio and speech section of settings as one group of choice rows, a rate control, a
 * test button and a status caption. Each control reads its value from uiState and reports changes
 * only by sending a SettingsAction to onAction, so this composable holds no state of its own.
 * Voices are first narrowed to the stored speech language. The voice options and the selected id
 * are both built from that narrowed list. The enabled flag gates every control, and the voice row
 * and the test button add their own conditions to it.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.SecondaryDriveButton
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.SpeechStyle

@Composable
internal fun AudioSettings(uiState: SettingsUiState, enabled: Boolean, onAction: (SettingsAction) -> Unit) {
    val settings = uiState.preferences
    // Only voices whose language equals the stored speech language are kept. For example, with
    // ENGLISH stored and a catalog of two French voices and one English voice, only the English
    // voice remains.
    val availableVoices = uiState.availableVoices.filter { voice ->
        voice.language == settings.speechLanguage
    }
    // The values of these options are later compared with selectedVoiceId to find the label to
    // show.
    val voiceOptions = speechVoiceOptions(availableVoices)
    // A stored voice that does not belong to the current language falls back to automatic.
    val selectedVoiceId = settings.speechVoiceId
        ?.takeIf { voiceId -> availableVoices.any { voice -> voice.id == voiceId } }
    SettingsGroup(
        title = stringResource(R.string.settings_audio),
        description = stringResource(R.string.settings_audio_description),
    ) {
        ChoiceSetting(
            title = stringResource(R.string.settings_audio_behavior_title),
            description = stringResource(R.string.settings_audio_behavior_description),
            currentValue = settings.audioBehavior.label(),
            options = listOf(
                ChoiceOption(AudioBehavior.DUCK, AudioBehavior.DUCK.label()),
                ChoiceOption(AudioBehavior.PAUSE_MEDIA, AudioBehavior.PAUSE_MEDIA.label()),
            ),
            selected = settings.audioBehavior,
            enabled = enabled,
            onSelected = { behavior -> onAction(SettingsAction.SetAudioBehavior(behavior)) },
        )
        PreferenceDivider()
        // After a language change arrives in new preferences, the filter above runs again. A voice
        // id stored for the old language then matches nothing and is treated as unset.
        ChoiceSetting(
            title = stringResource(R.string.settings_speech_language_title),
            description = stringResource(R.string.settings_speech_language_description),
            currentValue = settings.speechLanguage.label(),
            options = listOf(
                ChoiceOption(SpeechLanguage.FRENCH, SpeechLanguage.FRENCH.label()),
                ChoiceOption(SpeechLanguage.ENGLISH, SpeechLanguage.ENGLISH.label()),
            ),
            selected = settings.speechLanguage,
            enabled = enabled,
            onSelected = { language -> onAction(SettingsAction.SetSpeechLanguage(language)) },
        )
        PreferenceDivider()
        // The shown label is the one whose option value equals selectedVoiceId. When the id is
        // null or no option carries it, the automatic string is shown instead. The row is also
        // disabled while the voice catalog is loading.
        ChoiceSetting(
            title = stringResource(R.string.settings_speech_voice_title),
            description = stringResource(R.string.settings_speech_voice_description),
            currentValue = voiceOptions
                .firstOrNull { option -> option.value == selectedVoiceId }
                ?.label
                ?: stringResource(R.string.settings_speech_voice_automatic),
            options = voiceOptions,
            selected = selectedVoiceId,
            enabled = enabled && !uiState.isVoiceCatalogLoading,
            onSelected = { voiceId -> onAction(SettingsAction.SetSpeechVoice(voiceId)) },
        )
        PreferenceDivider()
        ChoiceSetting(
            title = stringResource(R.string.settings_speech_style_title),
            description = stringResource(R.string.settings_speech_style_description),
            currentValue = settings.speechStyle.label(),
            options = listOf(
                ChoiceOption(SpeechStyle.NORMAL, SpeechStyle.NORMAL.label()),
                ChoiceOption(SpeechStyle.CONCISE, SpeechStyle.CONCISE.label()),
            ),
            selected = settings.speechStyle,
            enabled = enabled,
            onSelected = { style -> onAction(SettingsAction.SetSpeechStyle(style)) },
        )
        PreferenceDivider()
        // The rate reaches onAction only through onValueCommitted, wrapped as SetSpeechRate.
        SpeechRateSetting(
            storedValue = settings.speechRate,
            enabled = enabled,
            onValueCommitted = { value -> onAction(SettingsAction.SetSpeechRate(value)) },
        )
        PreferenceDivider()
        // The button needs both the shared enabled flag and uiState.canTestVoice.
        SecondaryDriveButton(
            text = stringResource(R.string.settings_test_voice),
            onClick = { onAction(SettingsAction.TestVoice) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && uiState.canTestVoice,
        )
        // The polite live region lets accessibility services announce a new test status without
        // interrupting current speech.
        Text(
            uiState.voiceTestStatus.description(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = NextLimitSpacing.space8)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = NextLimitTypography.caption,
        )
    }
}
