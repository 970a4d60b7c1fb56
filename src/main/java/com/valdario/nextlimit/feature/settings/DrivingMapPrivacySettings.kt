/*
 * Builds three settings sections as Compose UI: a driving section of switches bound to the current
 * preferences, a map-data section with a read-only source row and a tappable manage row, and a
 * privacy section with only a heading. None of these functions keeps its own state. The driving
 * switches read their values from uiState.preferences and report each change only by sending a
 * SettingsAction through onAction. A switch therefore shows a new position only after the caller
 * supplies updated state.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.valdario.nextlimit.core.designsystem.SettingsRow

/**
 * The single enabled flag greys out or enables all five switches together. Each toggle sends the
 * new Boolean, so turning extra dim on sends SetExtraDimEnabled(true).
 */
@Composable
internal fun DrivingSettings(
    uiState: SettingsUiState,
    enabled: Boolean,
    onAction: (SettingsAction) -> Unit,
) {
    val preferences = uiState.preferences
    SettingsGroup(
        title = stringResource(R.string.settings_driving),
        description = stringResource(R.string.settings_driving_description),
    ) {
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_keep_screen_on_title),
            description = stringResource(R.string.settings_keep_screen_on_description),
            checked = preferences.keepDrivingScreenOn,
            enabled = enabled,
            onCheckedChange = { onAction(SettingsAction.SetKeepDrivingScreenOn(it)) },
        )
        // Dividers sit only between rows, so four of them separate the five switches.
        PreferenceDivider()
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_extra_dim_title),
            description = stringResource(R.string.settings_extra_dim_description),
            checked = preferences.extraDimEnabled,
            enabled = enabled,
            onCheckedChange = { onAction(SettingsAction.SetExtraDimEnabled(it)) },
        )
        PreferenceDivider()
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_auto_open_title),
            description = stringResource(R.string.settings_auto_open_description),
            checked = preferences.autoOpenDrivingScreen,
            enabled = enabled,
            onCheckedChange = { onAction(SettingsAction.SetAutoOpenDrivingScreen(it)) },
        )
        PreferenceDivider()
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_show_road_title),
            description = stringResource(R.string.settings_show_road_description),
            checked = preferences.showCurrentRoad,
            enabled = enabled,
            onCheckedChange = { onAction(SettingsAction.SetShowCurrentRoad(it)) },
        )
        PreferenceDivider()
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_critical_haptic_title),
            description = stringResource(R.string.settings_critical_haptic_description),
            checked = preferences.hapticOnCriticalError,
            enabled = enabled,
            onCheckedChange = { onAction(SettingsAction.SetHapticOnCriticalError(it)) },
        )
    }
}

/**
 * Tapping the manage row calls onClick with no argument, so the caller decides what opens. The
 * source row shows a fixed string resource as its value and has no click handler.
 */
@Composable
internal fun MapSettings(onClick: () -> Unit) {
    SettingsGroup(
        title = stringResource(R.string.settings_map_data),
        description = stringResource(R.string.settings_map_data_description),
    ) {
        PreferenceInfoRow(
            title = stringResource(R.string.settings_map_source_title),
            description = stringResource(R.string.settings_map_source_description),
            value = stringResource(R.string.settings_map_source_value),
        )
        PreferenceDivider()
        SettingsRow(
            title = stringResource(R.string.settings_map_manage_title),
            modifier = Modifier.fillMaxWidth(),
            description = stringResource(R.string.settings_map_manage_description),
            onClick = onClick,
        ) {
            // With a null content description, accessibility services skip the arrow and leave the
            // row title to describe the action.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
            )
        }
    }
}

/**
 * The group receives an empty content block, so it renders only its title and description.
 */
@Composable
internal fun PrivacySettings() {
    SettingsGroup(
        title = stringResource(R.string.settings_privacy),
        description = stringResource(R.string.settings_privacy_description),
    ) {}
}
