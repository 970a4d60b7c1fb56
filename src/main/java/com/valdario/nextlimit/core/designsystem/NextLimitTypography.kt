/*
 * Defines the app's text styles, all in the platform sans-serif family, and maps some of them onto
 * Material 3 typography slots so MaterialTheme components pick them up. The named styles are
 * public, so code can also use them directly for roles that have no Material slot.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object NextLimitTypography {
    /**
     * The three numeric display styles set the OpenType "tnum" feature so every digit takes the
     * same width, which keeps a changing number from shifting sideways. Here line height equals
     * the 64 sp font size, so no extra leading is added.
     */
    val speedLimitDisplay = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 64.sp,
        lineHeight = 64.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-1.5).sp,
        fontFeatureSettings = "tnum",
    )
    val upcomingLimitDisplay = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 40.sp,
        lineHeight = 44.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.5).sp,
        fontFeatureSettings = "tnum",
    )
    val distanceDisplay = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
    )
    /**
     * roadName, status, body and caption leave out tnum, so their digits keep proportional widths.
     */
    val roadName = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 20.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.Medium,
    )
    val status = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.4.sp,
    )
    val body = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.Normal,
    )
    val caption = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.2.sp,
    )

    /**
     * Only these seven slots are set. Every other Typography slot keeps its Material 3 default
     * style rather than a NextLimit one.
     */
    val materialTypography = Typography(
        displayLarge = speedLimitDisplay,
        displayMedium = upcomingLimitDisplay,
        headlineMedium = distanceDisplay,
        titleLarge = roadName,
        bodyLarge = body,
        labelLarge = status,
        labelSmall = caption,
    )
}
