/*
 * Draws a round speed-limit sign: a white disc with a red ring and one black number that
 * auto-sizes to fit. The limit and state are first reduced to one checked value, which drives both
 * the shown text and the spoken description. Ring width and the largest font size scale with the
 * requested size, within fixed bounds.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SpeedLimitSign(
    limitKph: Int?,
    size: Dp,
    state: SpeedLimitSignState,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // A limit counts only if it is non-null, positive and the state is not UNKNOWN; for example,
    // 50 with UNKNOWN becomes null, so the placeholder and the unknown description are used.
    val safeLimit = limitKph.takeIf { it != null && it > 0 && state != SpeedLimitSignState.UNKNOWN }
    val displayLimit = speedLimitDisplayValue(safeLimit)
    val fallbackContentDescription = when {
        safeLimit == null -> stringResource(R.string.speed_limit_unknown)
        state == SpeedLimitSignState.UPCOMING -> stringResource(R.string.speed_limit_upcoming, safeLimit)

        else -> stringResource(R.string.speed_limit_current, safeLimit)
    }
    // Example: 100dp gives 9dp, 30dp gives 2.7 raised to 4dp, and 200dp gives 18 capped at 14dp.
    val ringWidth = (size.value * SIGN_RING_RATIO).coerceIn(MINIMUM_RING_WIDTH, MAXIMUM_RING_WIDTH).dp
    // Example: 100dp gives 47sp, while 20dp gives 9.4 raised to 14sp, so the auto-size range never
    // inverts.
    val maximumNumberSize = (size.value * SIGN_TEXT_RATIO).coerceAtLeast(MINIMUM_SIGN_TEXT_SIZE).sp
    // Dimming the ring at 78% alpha sets an unknown limit apart from a known one.
    val ringColor = if (state == SpeedLimitSignState.UNKNOWN) {
        NextLimitColors.SpeedSignRed.copy(alpha = 0.78f)
    } else {
        NextLimitColors.SpeedSignRed
    }

    // Sign semantics come from the raw value and state, so the visual em-dash never leaks into TalkBack.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(NextLimitColors.SpeedSignWhite)
            .border(width = ringWidth, color = ringColor, shape = CircleShape)
            .clearAndSetSemantics {
                // A caller-supplied description replaces the built-in one entirely.
                this.contentDescription = contentDescription ?: fallbackContentDescription
            },
        contentAlignment = Alignment.Center,
    ) {
        // Step-based auto-size shrinks the text 1sp at a time, down to 14sp, so longer values stay
        // on one line.
        Text(
            text = displayLimit,
            color = Color.Black,
            style = NextLimitTypography.speedLimitDisplay,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = MINIMUM_SIGN_TEXT_SIZE.sp,
                maxFontSize = maximumNumberSize,
                stepSize = 1.sp,
            ),
        )
    }
}

/**
 * Repeats the positive check so the function gives the placeholder for null, zero or negative
 * input when called on its own.
 */
internal fun speedLimitDisplayValue(limitKph: Int?): String = limitKph?.takeIf { it > 0 }?.toString() ?: UNKNOWN_LIMIT

private const val UNKNOWN_LIMIT = "—"
private const val SIGN_RING_RATIO = 0.09f
private const val SIGN_TEXT_RATIO = 0.47f
private const val MINIMUM_RING_WIDTH = 4f
private const val MAXIMUM_RING_WIDTH = 14f
private const val MINIMUM_SIGN_TEXT_SIZE = 14f
