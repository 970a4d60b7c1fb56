/*
 * Builds settings rows on top of the design system's SettingsRow: a toggle row and a read-only
 * info row, both ending with the current value in primary-colored status text. In the toggle row,
 * clicking anywhere on the row changes the value through onCheckedChange, while the Switch only
 * shows checked and carries the spoken label and state.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.SettingsRow

@Composable
internal fun PreferenceSwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The same label feeds both the visible text and the switch's stateDescription, so what is
    // shown and what is announced always match.
    val state = if (checked) stringResource(R.string.settings_enabled) else stringResource(R.string.settings_inactive)
    // The row asks for the opposite of the current checked value; nothing changes on screen until
    // the caller passes the new checked back, e.g. false leads to onCheckedChange(true).
    SettingsRow(
        title = title,
        modifier = Modifier.fillMaxWidth(),
        description = description,
        enabled = enabled,
        onClick = { onCheckedChange(!checked) },
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8), verticalAlignment = Alignment.CenterVertically) {
                CurrentValueText(value = state)
                // The switch itself is not clickable; the whole row toggles it.
                Switch(
                    checked = checked,
                    onCheckedChange = null,
                    enabled = enabled,
                    modifier = Modifier.semantics {
                        // The Switch has no label of its own, so the row title is used as its
                        // spoken name.
                        contentDescription = title
                        stateDescription = state
                    },
                )
            }
        },
    )
}

@Composable
internal fun PreferenceInfoRow(
    title: String,
    description: String,
    value: String,
) {
    // No onClick or enabled is passed here, so the row uses SettingsRow's defaults for both.
    SettingsRow(
        title = title,
        modifier = Modifier.fillMaxWidth(),
        description = description,
        trailing = { CurrentValueText(value) },
    )
}

@Composable
internal fun CurrentValueText(value: String) {
    Text(text = value, color = MaterialTheme.colorScheme.primary, style = NextLimitTypography.status)
}
