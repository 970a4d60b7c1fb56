/*
 * Composable onboarding pieces. A row marks one app with a success dot beside its label. The
 * location step stacks a header, a fixed card about session-only location use, and a status
 * message taken from the UI state.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.StatusDot
import com.valdario.nextlimit.core.designsystem.StatusTone

@Composable
internal fun ParallelAppRow(label: String) {
    // The minimum height keeps the row at touch-target size even when one line of text would be
    // shorter.
    Row(
        modifier = Modifier.heightIn(min = NextLimitDimensions.minimumTouchTarget),
        horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space16),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tone is fixed, so every label passed in shows as success.
        StatusDot(tone = StatusTone.SUCCESS)
        Text(
            text = label,
            style = NextLimitTypography.body,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
internal fun LocationStep(uiState: OnboardingUiState) {
    StepHeader(
        title = stringResource(R.string.onboarding_location_title),
        body = stringResource(R.string.onboarding_location_body),
    )
    // The card content is static; the live permission state is shown below it.
    PremiumCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = NextLimitDimensions.minimumTouchTarget),
            horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The semantics block gives the dot a spoken description for accessibility services,
            // and the explicit size overrides the dot's default.
            StatusDot(
                tone = StatusTone.NEUTRAL,
                modifier = Modifier
                    .size(24.dp)
                    .semantics { contentDescription = "Current location status" },
            )
            // Both lines sit beside the dot, and the narrow gap groups them visually as one
            // statement.
            Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space4)) {
                Text(
                    text = stringResource(R.string.onboarding_location_session_only),
                    style = NextLimitTypography.status,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = stringResource(R.string.onboarding_location_no_background),
                    style = NextLimitTypography.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // This is the only use of the UI state here, so it is the only part that changes when the
    // permission result changes.
    PermissionStatusMessage(status = uiState.locationPermissionStatus)
}
