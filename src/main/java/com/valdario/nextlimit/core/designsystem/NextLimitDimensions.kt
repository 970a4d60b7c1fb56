/*
 * Fixed sizes in dp for strokes, touch targets, buttons, status dots and three sign sizes.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.ui.unit.dp

object NextLimitDimensions {
    val thinStroke = 1.dp

    val minimumTouchTarget = 48.dp
    val buttonHeight = 56.dp
    val statusDotSize = 8.dp

    val speedSignSmall = 72.dp
    val speedSignMedium = 120.dp
    val speedSignLarge = 176.dp
}
