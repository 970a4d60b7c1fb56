/*
 * Two drive buttons share one layout: a 56 dp minimum height, medium rounded corners, 24 by 12 dp
 * padding and the status text style. The primary button is filled, and the secondary one is
 * outlined with a thin border. Both get their disabled colors from the current Material color
 * scheme, so those colors follow the surrounding theme.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Filled button for the main action, using the fixed accent color with obsidian text whatever the
 * theme.
 */
@Composable
fun PrimaryDriveButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = NextLimitDimensions.buttonHeight),
        enabled = enabled,
        shape = NextLimitShapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = NextLimitColors.Accent,
            contentColor = NextLimitColors.Obsidian,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        contentPadding = PaddingValues(
            horizontal = NextLimitSpacing.space24,
            vertical = NextLimitSpacing.space12,
        ),
    ) {
        // Both buttons use the same label style, so their text matches.
        Text(text = text, style = NextLimitTypography.status)
    }
}

/**
 * Outlined counterpart that sets only content and border colors, so its container keeps the
 * outlined default.
 */
@Composable
fun SecondaryDriveButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Its border is 1 dp wide and takes the theme's outline color.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = NextLimitDimensions.buttonHeight),
        enabled = enabled,
        shape = NextLimitShapes.medium,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        border = BorderStroke(
            width = NextLimitDimensions.thinStroke,
            color = MaterialTheme.colorScheme.outline,
        ),
        contentPadding = PaddingValues(
            horizontal = NextLimitSpacing.space24,
            vertical = NextLimitSpacing.space12,
        ),
    ) {
        Text(text = text, style = NextLimitTypography.status)
    }
}
