/*
 * Reusable Compose pieces for information screens: an upcoming speed-limit card, a
 * value-over-label metric, a connection status row and a section header. Each one is a stateless
 * function that draws only what its arguments give it, using the shared NextLimitTypography,
 * NextLimitSpacing and Material theme colours. Accessibility semantics are set where a row or
 * heading should read as a single unit. A private extension maps each connection state to the tone
 * used by the status dot.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

@Composable
fun UpcomingSpeedLimitCard(
    limitKph: Int?,
    title: String,
    distanceText: String,
    modifier: Modifier = Modifier,
    roadName: String? = null,
) {
    // Null and non-positive limits are both treated as unknown, so a limit of 0 or -5 becomes null
    // and the sign never shows a zero.
    val knownLimit = limitKph?.takeIf { it > 0 }
    PremiumCard(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space20),
        ) {
            SpeedLimitSign(
                limitKph = knownLimit,
                size = NextLimitDimensions.speedSignSmall,
                state = if (knownLimit == null) SpeedLimitSignState.UNKNOWN else SpeedLimitSignState.UPCOMING,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space4),
            ) {
                Text(
                    text = title,
                    style = NextLimitTypography.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = distanceText,
                    style = NextLimitTypography.distanceDisplay,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The road line is added only when roadName is non-null. An empty string still
                // adds an empty Text.
                roadName?.let { name ->
                    Text(
                        text = name,
                        style = NextLimitTypography.body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
fun MetricLabel(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        // Merge value and label into a single accessibility node.
        modifier = modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space4),
    ) {
        Text(
            text = value,
            style = NextLimitTypography.distanceDisplay,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = label,
            style = NextLimitTypography.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun ConnectionStatusRow(
    label: String,
    statusLabel: String,
    state: ConnectionIndicatorState,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                stateDescription = statusLabel
            },
        horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot's colour comes from the statusTone mapping at the end of this file.
        StatusDot(tone = state.statusTone)
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = NextLimitTypography.body,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = statusLabel,
            style = NextLimitTypography.status,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // Marking the text as a heading lets screen-reader users jump between sections.
                heading()
            },
        style = NextLimitTypography.roadName,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

private val ConnectionIndicatorState.statusTone: StatusTone
    get() = when (this) {
        ConnectionIndicatorState.CONNECTED -> StatusTone.SUCCESS
        ConnectionIndicatorState.DEGRADED -> StatusTone.WARNING
        ConnectionIndicatorState.DISCONNECTED -> StatusTone.DANGER
        ConnectionIndicatorState.CONNECTING -> StatusTone.ACCENT
    }
