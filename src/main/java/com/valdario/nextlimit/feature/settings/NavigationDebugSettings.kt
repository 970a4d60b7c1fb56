/*
 * Lays out settings screen sections in Jetpack Compose. SettingsGroup gives every section the same
 * frame: a header, a caption, then the caller's content inside a full-width PremiumCard.
 * NavigationSettings fills a group with one clickable row that ends in an arrow. DebugSettings
 * fills a group with two switches and a speed setting, all read from SettingsUiState.preferences.
 * Each change goes back as a SettingsAction through onAction, and no state is kept here.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.SectionHeader
import com.valdario.nextlimit.core.designsystem.SettingsRow

/**
 * All text and the click handler come from the caller, and enabled is passed straight to the
 * single row.
 */
@Composable
internal fun NavigationSettings(
    title: String,
    description: String,
    rowTitle: String,
    rowDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    SettingsGroup(title = title, description = description) {
        // The trailing arrow has a null content description, so it is decorative and the row title
        // carries the meaning.
        SettingsRow(
            title = rowTitle,
            modifier = Modifier.fillMaxWidth(),
            description = rowDescription,
            enabled = enabled,
            onClick = onClick,
            trailing = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                )
            },
        )
    }
}

@Composable
internal fun DebugSettings(
    uiState: SettingsUiState,
    enabled: Boolean,
    onAction: (SettingsAction) -> Unit,
) {
    // The switches show the stored preference values, so a toggle only sends an action, and the
    // switch moves when a new uiState with the updated value arrives.
    val preferences = uiState.preferences

    SettingsGroup(
        title = stringResource(R.string.settings_debug),
        description = stringResource(R.string.settings_debug_description),
    ) {
        // remember(onAction) reuses the same lambda while onAction is unchanged, so recompositions
        // do not hand the row a new callback each time.
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_debug_fake_provider_title),
            description = stringResource(R.string.settings_debug_fake_provider_description),
            checked = preferences.debugFakeProviderEnabled,
            enabled = enabled,
            onCheckedChange = remember(onAction) {
                { checked -> onAction(SettingsAction.SetDebugFakeProviderEnabled(checked)) }
            },
        )
        // Dividers sit only between items, not after the last one.
        PreferenceDivider()
        // The stored kph value goes in, and any value the setting commits is wrapped in
        // SetDebugSimulationSpeedKph.
        SimulationSpeedSetting(
            storedValue = preferences.debugSimulationSpeedKph,
            enabled = enabled,
            onValueCommitted = remember(onAction) {
                { speedKph -> onAction(SettingsAction.SetDebugSimulationSpeedKph(speedKph)) }
            },
        )
        PreferenceDivider()
        PreferenceSwitchRow(
            title = stringResource(R.string.settings_debug_overlay_title),
            description = stringResource(R.string.settings_debug_overlay_description),
            checked = preferences.debugDiagnosticOverlayEnabled,
            enabled = enabled,
            onCheckedChange = remember(onAction) {
                { checked -> onAction(SettingsAction.SetDebugDiagnosticOverlayEnabled(checked)) }
            },
        )
    }
}

@Composable
internal fun SettingsGroup(
    title: String,
    description: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // spacedBy puts the same space8 gap between the header, the caption and the card.
    Column(
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
    ) {
        SectionHeader(title = title)
        Text(
            text = description,
            style = NextLimitTypography.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The caller's content is passed to PremiumCard unchanged, so the card decides how those
        // rows are arranged.
        PremiumCard(
            modifier = Modifier.fillMaxWidth(),
            content = content,
        )
    }
}
