/*
 * Builds the announcements section of the settings screen from SettingsUiState and turns each user
 * change into a SettingsAction passed to onAction. Nothing is written here directly: every control
 * reads its value from uiState and reports edits only through the callback, so what is shown
 * changes once the caller supplies a new uiState. The voice switch gates the rest, since every
 * other control is disabled while voice announcements are off. The reminder interval also needs
 * the reminder switch on.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.valdario.nextlimit.core.model.AnnouncementTiming

/**
 * Minutes offered for the reminder interval. The current-value label is formatted from the stored
 * minutes rather than looked up in this list, so a stored value outside it, such as 7, still
 * reaches the label.
 */
private val CURRENT_LIMIT_REMINDER_INTERVALS = listOf(1, 3, 5, 10)

@Composable
internal fun AnnouncementsSettings(
    uiState: SettingsUiState,
    enabled: Boolean,
    onAction: (SettingsAction) -> Unit,
) {
    // The policy holds the per-announcement toggles, the reminder settings and the minimum
    // confidence, while the voice switch sits beside it on preferences.
    val preferences = uiState.preferences.announcementPolicy
    val voiceEnabled = uiState.preferences.voiceAnnouncementsEnabled
    SettingsGroup(
        title = stringResource(R.string.settings_announcements),
        description = stringResource(R.string.settings_announcements_description),
    ) {
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_voice_announcements_title),
            description = stringResource(R.string.settings_voice_announcements_description),
            checked = voiceEnabled,
            enabled = enabled,
            onCheckedChange = remember(onAction) { { checked: Boolean -> onAction(SettingsAction.SetVoiceAnnouncementsEnabled(checked)) } },
        )
        PreferenceDivider()
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_reductions_title),
            description = stringResource(R.string.settings_reductions_description),
            checked = preferences.announceSpeedReductions,
            enabled = enabled && voiceEnabled,
            onCheckedChange = remember(onAction) { { checked: Boolean -> onAction(SettingsAction.SetAnnounceSpeedReductions(checked)) } },
        )
        PreferenceDivider()
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_increases_title),
            description = stringResource(R.string.settings_increases_description),
            checked = preferences.announceSpeedIncreases,
            enabled = enabled && voiceEnabled,
            onCheckedChange = remember(onAction) { { checked: Boolean -> onAction(SettingsAction.SetAnnounceSpeedIncreases(checked)) } },
        )
        PreferenceDivider()
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_current_limit_reminder_title),
            description = stringResource(R.string.settings_current_limit_reminder_description),
            checked = preferences.currentSpeedLimitReminderEnabled,
            enabled = enabled && voiceEnabled,
            onCheckedChange = remember(onAction) { { checked: Boolean -> onAction(SettingsAction.SetCurrentSpeedLimitReminderEnabled(checked)) } },
        )
        PreferenceDivider()
        ChoiceSetting(
            title = stringResource(R.string.settings_current_limit_reminder_interval_title),
            description = stringResource(R.string.settings_current_limit_reminder_interval_description),
            currentValue = stringResource(R.string.settings_minutes_value, preferences.currentSpeedLimitReminderIntervalMinutes),
            options = CURRENT_LIMIT_REMINDER_INTERVALS.map { minutes ->
                ChoiceOption(minutes, stringResource(R.string.settings_minutes_value, minutes))
            },
            selected = preferences.currentSpeedLimitReminderIntervalMinutes,
            enabled = enabled && voiceEnabled && preferences.currentSpeedLimitReminderEnabled,
            onSelected = remember(onAction) { { minutes: Int -> onAction(SettingsAction.SetCurrentSpeedLimitReminderIntervalMinutes(minutes)) } },
        )
        PreferenceDivider()
        ChoiceSetting(
            title = stringResource(R.string.settings_timing_title),
            description = stringResource(R.string.settings_timing_description),
            currentValue = uiState.announcementTiming.label(),
            options = listOf(
                ChoiceOption(AnnouncementTiming.EARLY, AnnouncementTiming.EARLY.label()),
                ChoiceOption(AnnouncementTiming.BALANCED, AnnouncementTiming.BALANCED.label()),
                ChoiceOption(AnnouncementTiming.LATE, AnnouncementTiming.LATE.label()),
            ),
            selected = uiState.announcementTiming,
            enabled = enabled && voiceEnabled,
            onSelected = remember(onAction) { { timing: AnnouncementTiming -> onAction(SettingsAction.SetAnnouncementTiming(timing)) } },
        )
        PreferenceDivider()
        ConfidenceSetting(
            storedValue = preferences.minimumConfidence.value,
            enabled = enabled && voiceEnabled,
            onValueCommitted = remember(onAction) { { value: Double -> onAction(SettingsAction.SetMinimumConfidence(value)) } },
        )
    }
}
