/*
 * Builds settings list entries and status feedback in Compose. Two lazy-list items each pass fixed
 * string resources to NavigationSettings and, on click, hand a specific SettingsSection to the
 * caller's callback. SettingsFeedback reads SettingsUiState and shows a loading row, a save error
 * line, both or neither.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography

/**
 * The click lambda is remembered with onSectionClick as its key, so NavigationSettings gets the
 * same instance across recompositions until the caller supplies a different callback. Clicking
 * reports SettingsSection.DIAGNOSTICS, and controlsEnabled is forwarded as enabled.
 */
@Composable
internal fun LazyItemScope.DiagnosticsItem(
    controlsEnabled: Boolean,
    onSectionClick: (SettingsSection) -> Unit,
) {
    NavigationSettings(
        title = stringResource(R.string.settings_diagnostics),
        description = stringResource(R.string.settings_diagnostics_description),
        rowTitle = stringResource(R.string.settings_diagnostics_open),
        rowDescription = stringResource(R.string.settings_diagnostics_open_description),
        enabled = controlsEnabled,
        onClick = remember(onSectionClick) { { onSectionClick(SettingsSection.DIAGNOSTICS) } },
    )
}

/**
 * Follows the same pattern as DiagnosticsItem but reports SettingsSection.ABOUT. A new
 * onSectionClick instance yields a new remembered lambda.
 */
@Composable
internal fun LazyItemScope.AboutItem(
    controlsEnabled: Boolean,
    onSectionClick: (SettingsSection) -> Unit,
) {
    NavigationSettings(
        title = stringResource(R.string.settings_about),
        description = stringResource(R.string.settings_about_description),
        rowTitle = stringResource(R.string.settings_about_open),
        rowDescription = stringResource(R.string.settings_about_open_description),
        enabled = controlsEnabled,
        onClick = remember(onSectionClick) { { onSectionClick(SettingsSection.ABOUT) } },
    )
}

/**
 * The two checks are independent and emit nothing else. If isLoading is true and saveError is
 * non-null, the loading row appears above the error text; if neither holds, nothing is composed.
 */
@Composable
internal fun SettingsFeedback(uiState: SettingsUiState) {
    // Loading and save error messages are polite live regions, so assistive technologies
    // announce them when they appear.
    if (uiState.isLoading) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(NextLimitSpacing.space16),
                strokeWidth = NextLimitDimensions.thinStroke,
            )
            Text(
                text = stringResource(R.string.settings_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.caption,
            )
        }
    }

    // Only whether saveError is null matters here. Its content never reaches the screen, so any
    // error shows the same fixed message in the error color.
    if (uiState.saveError != null) {
        Text(
            text = stringResource(R.string.settings_save_error),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.error,
            style = NextLimitTypography.caption,
        )
    }
}
