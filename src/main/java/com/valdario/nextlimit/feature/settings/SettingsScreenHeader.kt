/*
 * Draws the title row of a settings screen, with a Back button only when the caller passes a back
 * action. The title is weighted to take whatever width the button leaves, and it is marked as a
 * heading for screen readers.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography

@Composable
fun SettingsScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBackClick: (() -> Unit)? = null,
) {
    // The minimum height of one button height keeps the header equally tall whether or not the
    // Back button is present.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = NextLimitDimensions.buttonHeight)
            .padding(bottom = NextLimitSpacing.space16),
        horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button is only shown when a back action is provided
        if (onBackClick != null) {
            // The caller's callback is passed straight through, so a press runs it directly.
            TextButton(onClick = onBackClick) {
                Text("Back")
            }
        }
        // With weight 1f the title fills all the space after the button, and the full width when
        // there is no button.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            style = NextLimitTypography.roadName,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}
