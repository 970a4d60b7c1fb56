/*
 * Draws a status pill: a colored dot followed by a text label. The drive state maps to a tone, the
 * tone maps to a color, and StatusDot paints that color as a circle. The Row merges its children's
 * semantics and exposes the label as the state description, so accessibility services read the
 * pill as one element.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

@Composable
fun DriveStatusIndicator(
    state: DriveStatusIndicatorState,
    label: String,
    modifier: Modifier = Modifier,
) {
    // The row is at least touch-target tall. Clip comes before background so the surface-variant
    // fill takes the extra-large shape.
    Row(
        modifier = modifier
            .heightIn(min = NextLimitDimensions.minimumTouchTarget)
            .clip(NextLimitShapes.extraLarge)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .semantics(mergeDescendants = true) { stateDescription = label },
        horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Row has no padding of its own, so start padding on the dot and end padding on the
        // text give the inner insets.
        StatusDot(
            tone = state.statusTone,
            modifier = Modifier.padding(start = NextLimitSpacing.space12),
        )
        Text(
            text = label,
            style = NextLimitTypography.status,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(end = NextLimitSpacing.space12),
        )
    }
}

@Composable
fun StatusDot(
    tone: StatusTone,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Semantics are added only when a content description is passed. With the default null, the
    // dot exposes nothing of its own.
    Box(
        modifier = modifier
            .then(if (contentDescription == null) Modifier else Modifier.semantics { this.contentDescription = contentDescription })
            .size(NextLimitDimensions.statusDotSize)
            .clip(CircleShape)
            .background(tone.color()),
    )
}

/**
 * IDLE and STOPPING both map to NEUTRAL, so only the label tells them apart.
 */
private val DriveStatusIndicatorState.statusTone: StatusTone
    get() = when (this) {
        DriveStatusIndicatorState.IDLE -> StatusTone.NEUTRAL
        DriveStatusIndicatorState.STARTING -> StatusTone.ACCENT
        DriveStatusIndicatorState.ACTIVE -> StatusTone.SUCCESS
        DriveStatusIndicatorState.DEGRADED -> StatusTone.WARNING
        DriveStatusIndicatorState.STOPPING -> StatusTone.NEUTRAL
        DriveStatusIndicatorState.ERROR -> StatusTone.DANGER
    }

@Composable
fun StatusTone.color(): Color = when (this) {
    // Only NEUTRAL follows the theme's color scheme, which is why this function must be
    // composable. The other tones use fixed NextLimitColors values.
    StatusTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
    StatusTone.ACCENT -> NextLimitColors.Accent
    StatusTone.SUCCESS -> NextLimitColors.Success
    StatusTone.WARNING -> NextLimitColors.Warning
    StatusTone.DANGER -> NextLimitColors.Danger
}
