/*
 * Groups the container, border and distance colors, the distance text style and the sign size into
 * one value visible only within this file.
 */
package com.valdario.nextlimit.feature.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

private data class UpcomingVisualStyle(
    val containerColor: Color,
    val borderColor: Color,
    val distanceColor: Color,
    val distanceStyle: TextStyle,
    val signSize: Dp,
)
