/*
 * Turns settings enum values into localized display text, so every function here calls
 * stringResource and must run inside composition. speechVoiceOptions builds the choice list for
 * the voice picker: an automatic entry with a null value comes first, followed by one entry per
 * voice keyed by the voice id. A shared divider keeps the spacing between preference rows
 * consistent.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.model.AnnouncementTiming
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.SpeechStyle
import com.valdario.nextlimit.core.model.SpeechVoice

@Composable
internal fun PreferenceDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = NextLimitSpacing.space4),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
internal fun AnnouncementTiming.label(): String = when (this) {
    AnnouncementTiming.EARLY -> stringResource(R.string.settings_timing_early)
    AnnouncementTiming.BALANCED -> stringResource(R.string.settings_timing_balanced)
    AnnouncementTiming.LATE -> stringResource(R.string.settings_timing_late)
}

@Composable
internal fun AudioBehavior.label(): String = when (this) {
    AudioBehavior.DUCK -> stringResource(R.string.settings_audio_duck)
    AudioBehavior.PAUSE_MEDIA -> stringResource(R.string.settings_audio_pause)
}

@Composable
internal fun SpeechStyle.label(): String = when (this) {
    SpeechStyle.NORMAL -> stringResource(R.string.settings_speech_normal)
    SpeechStyle.CONCISE -> stringResource(R.string.settings_speech_concise)
}

@Composable
internal fun SpeechLanguage.label(): String = when (this) {
    SpeechLanguage.FRENCH -> stringResource(R.string.settings_speech_language_french)
    SpeechLanguage.ENGLISH -> stringResource(R.string.settings_speech_language_english)
}

@Composable
internal fun speechVoiceOptions(voices: List<SpeechVoice>): List<ChoiceOption<String?>> {
    val automaticLabel = stringResource(R.string.settings_speech_voice_automatic)
    // Local voices sort before network ones because false orders before true, then by id within
    // each group, so the numbering below stays stable for a given voice list.
    val sortedVoices = voices.sortedWith(compareBy({ it.requiresNetwork }, { it.id }))
    return buildList {
        // The null value stands for automatic voice choice, so the list always has voices.size + 1
        // entries, even when voices is empty.
        add(ChoiceOption<String?>(null, automaticLabel))
        // Numbering runs across both groups rather than restarting. For example, one local voice
        // and two network voices are labeled 1, 2 and 3, with the local voice first.
        sortedVoices.forEachIndexed { index, voice ->
            val label = stringResource(
                if (voice.requiresNetwork) R.string.settings_speech_voice_network
                else R.string.settings_speech_voice_local,
                index + 1,
                voice.languageTag,
            )
            // The stored value is the voice id, so a selection maps straight back to a voice.
            add(ChoiceOption(voice.id, label))
        }
    }
}

@Composable
internal fun VoiceTestStatus.description(): String = stringResource(
    when (this) {
        VoiceTestStatus.IDLE -> R.string.settings_test_voice_example
        VoiceTestStatus.INITIALIZING -> R.string.settings_test_voice_initializing
        VoiceTestStatus.SPEAKING -> R.string.settings_test_voice_speaking
        VoiceTestStatus.SUCCESS -> R.string.settings_test_voice_success
        VoiceTestStatus.ERROR -> R.string.settings_test_voice_error
        VoiceTestStatus.DRIVING_ACTIVE -> R.string.settings_test_voice_driving_active
    },
)
