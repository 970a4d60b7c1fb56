/*
 * Builds the settings list as lazy-list items from a SettingsUiState, emitting items in the fixed
 * order written here rather than in the order of uiState.sections. Sections that change values in
 * place receive onAction, while the map, diagnostics and about items receive onSectionClick for
 * navigation.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography

// Header item, then one item per section present in the state, with debug options last.
internal fun LazyListScope.settingsContent(
    uiState: SettingsUiState,
    onBackClick: () -> Unit,
    controlsEnabled: Boolean,
    onAction: (SettingsAction) -> Unit,
    onSectionClick: (SettingsSection) -> Unit,
) {
    // The header item has no condition, so it appears even when sections is empty, and
    // SettingsFeedback shares this item so it renders below the description and above every
    // section.
    item(key = "header") {
        Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8)) {
            SettingsScreenHeader(
                title = stringResource(R.string.settings_title),
                modifier = Modifier.fillMaxWidth(),
                onBackClick = onBackClick,
            )
            Text(
                text = stringResource(R.string.settings_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.body,
            )
            SettingsFeedback(uiState = uiState)
        }
    }

    // Each section is tested once with contains, so a duplicate in uiState.sections still yields
    // one item and the enum-name keys stay unique.
    if (uiState.sections.contains(SettingsSection.ANNOUNCEMENTS)) {
        // Keys taken from the enum name keep each item's identity stable when other sections come
        // and go.
        item(key = SettingsSection.ANNOUNCEMENTS.name) {
            AnnouncementsSettings(uiState, controlsEnabled, onAction)
        }
    }

    if (uiState.sections.contains(SettingsSection.AUDIO)) {
        item(key = SettingsSection.AUDIO.name) {
            AudioSettings(uiState, controlsEnabled, onAction)
        }
    }

    if (uiState.sections.contains(SettingsSection.DRIVING)) {
        item(key = SettingsSection.DRIVING.name) {
            DrivingSettings(uiState, controlsEnabled, onAction)
        }
    }

    if (uiState.sections.contains(SettingsSection.MAP_DATA)) {
        item(key = SettingsSection.MAP_DATA.name) {
            // remember keyed on onSectionClick keeps one onClick lambda across recompositions
            // until the callback itself changes.
            MapSettings(onClick = remember(onSectionClick) { { onSectionClick(SettingsSection.MAP_DATA) } })
        }
    }

    if (uiState.sections.contains(SettingsSection.PRIVACY)) {
        item(key = SettingsSection.PRIVACY.name) {
            PrivacySettings()
        }
    }

    if (uiState.sections.contains(SettingsSection.DIAGNOSTICS)) {
        item(key = SettingsSection.DIAGNOSTICS.name) {
            // Diagnostics and About take the raw navigation callback plus the enabled flag instead
            // of uiState.
            DiagnosticsItem(controlsEnabled, onSectionClick)
        }
    }

    if (uiState.sections.contains(SettingsSection.ABOUT)) {
        item(key = SettingsSection.ABOUT.name) {
            AboutItem(controlsEnabled, onSectionClick)
        }
    }

    // Debug options depend only on this flag, not on the sections list.
    if (uiState.debugOptionsVisible) {
        item(key = "debug") {
            DebugSettings(uiState, controlsEnabled, onAction)
        }
    }
}
