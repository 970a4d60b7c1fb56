/*
 * Fixed color palette with four dark backgrounds, two text tones, an accent, three state colors
 * and a red and white pair for signs.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.ui.graphics.Color

object NextLimitColors {
    /**
     * Also the text color on accent-filled primary buttons.
     */
    val Obsidian = Color(0xFF090C10)
    val ExtraDim = Color(0xFF030507)
    val Surface = Color(0xFF11161D)
    val SurfaceRaised = Color(0xFF171E27)

    val TextPrimary = Color(0xFFF4F7FA)
    val TextSecondary = Color(0xFF98A2B3)

    val Accent = Color(0xFF55D6FF)
    val Success = Color(0xFF48D597)
    val Warning = Color(0xFFFFB84D)
    val Danger = Color(0xFFFF525D)

    val SpeedSignRed = Color(0xFFE63842)
    val SpeedSignWhite = Color(0xFFFAFAFA)
}
