/*
 * Builds the app's Material 3 theme by handing MaterialTheme one of two fixed color schemes, drawn
 * mostly from NextLimitColors, along with the shared shapes and typography. The darkTheme flag
 * picks only the color scheme. Shapes and typography are the same in both modes.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * In the dark scheme, Obsidian is the background and the text roles use TextPrimary and
 * TextSecondary. Accent, Success and Danger fill primary, tertiary and error, each paired with
 * Obsidian as its on-color. The light scheme repeats that pairing.
 */
private val NextLimitDarkColorScheme = darkColorScheme(
    primary = NextLimitColors.Accent,
    onPrimary = NextLimitColors.Obsidian,
    primaryContainer = Color(0xFF073F51),
    onPrimaryContainer = Color(0xFFB7ECFF),
    inversePrimary = Color(0xFF006781),
    secondary = NextLimitColors.TextSecondary,
    onSecondary = NextLimitColors.Obsidian,
    secondaryContainer = Color(0xFF293441),
    onSecondaryContainer = NextLimitColors.TextPrimary,
    tertiary = NextLimitColors.Success,
    onTertiary = NextLimitColors.Obsidian,
    tertiaryContainer = Color(0xFF123D2D),
    onTertiaryContainer = Color(0xFFB7F4D6),
    error = NextLimitColors.Danger,
    onError = NextLimitColors.Obsidian,
    errorContainer = Color(0xFF5A1D25),
    onErrorContainer = Color(0xFFFFDADC),
    background = NextLimitColors.Obsidian,
    onBackground = NextLimitColors.TextPrimary,
    surface = NextLimitColors.Surface,
    onSurface = NextLimitColors.TextPrimary,
    surfaceVariant = NextLimitColors.SurfaceRaised,
    onSurfaceVariant = NextLimitColors.TextSecondary,
    inverseSurface = NextLimitColors.TextPrimary,
    inverseOnSurface = NextLimitColors.Obsidian,
    outline = Color(0xFF536171),
    outlineVariant = Color(0xFF303A46),
    scrim = Color.Black,
)

/**
 * The light scheme swaps the dark scheme's base roles: TextPrimary becomes the background and
 * Obsidian the on-background text, while Surface and TextPrimary move to inverseSurface and
 * inverseOnSurface. Here inversePrimary is Accent, the same as primary, whereas the dark scheme
 * gives it a separate color.
 */
private val NextLimitLightColorScheme = lightColorScheme(
    primary = NextLimitColors.Accent,
    onPrimary = NextLimitColors.Obsidian,
    primaryContainer = Color(0xFFC7F1FF),
    onPrimaryContainer = Color(0xFF003543),
    inversePrimary = NextLimitColors.Accent,
    secondary = NextLimitColors.TextSecondary,
    onSecondary = NextLimitColors.Obsidian,
    secondaryContainer = Color(0xFFDDE5EE),
    onSecondaryContainer = Color(0xFF202A35),
    tertiary = NextLimitColors.Success,
    onTertiary = NextLimitColors.Obsidian,
    tertiaryContainer = Color(0xFFC0F5DC),
    onTertiaryContainer = Color(0xFF083824),
    error = NextLimitColors.Danger,
    onError = NextLimitColors.Obsidian,
    errorContainer = Color(0xFFFFDADC),
    onErrorContainer = Color(0xFF410008),
    background = NextLimitColors.TextPrimary,
    onBackground = NextLimitColors.Obsidian,
    surface = NextLimitColors.SpeedSignWhite,
    onSurface = NextLimitColors.Obsidian,
    surfaceVariant = Color(0xFFE6ECF2),
    onSurfaceVariant = Color(0xFF46515E),
    inverseSurface = NextLimitColors.Surface,
    inverseOnSurface = NextLimitColors.TextPrimary,
    outline = Color(0xFF687482),
    outlineVariant = Color(0xFFBCC6D0),
    scrim = Color.Black,
)

/**
 * Wraps content in MaterialTheme. darkTheme defaults to true and is not read from the system
 * setting here, so a caller gets the dark scheme unless it passes false explicitly.
 */
@Composable
fun NextLimitTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) {
            NextLimitDarkColorScheme
        } else {
            NextLimitLightColorScheme
        },
        shapes = NextLimitShapes.materialShapes,
        typography = NextLimitTypography.materialTypography,
        content = content,
    )
}
