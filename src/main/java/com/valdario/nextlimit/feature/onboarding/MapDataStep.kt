/*
 * Renders the onboarding step about map data: a header, then a card with the source text, a hint
 * and a button that passes control back to the caller through onOpenOfflineMaps.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.SecondaryDriveButton

/**
 * Emits the header and card as siblings with no wrapping layout, so the caller's container decides
 * how they stack.
 */
@Composable
internal fun MapDataStep(
    onOpenOfflineMaps: () -> Unit
) {
    StepHeader(
        title = stringResource(R.string.onboarding_map_data_title),
        body = stringResource(R.string.onboarding_map_data_body),
    )
    PremiumCard(modifier = Modifier.fillMaxWidth()) {
        // spacedBy puts equal gaps between the three children, so none of them needs its own
        // padding.
        Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space16)) {
            Text(
                text = stringResource(R.string.onboarding_map_data_source),
                color = MaterialTheme.colorScheme.onSurface,
                style = NextLimitTypography.body,
            )
            // The hint uses onSurfaceVariant and caption style so it reads as secondary to the
            // source line.
            Text(
                text = stringResource(R.string.onboarding_map_data_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.caption,
            )
            // The click is forwarded unchanged, so the caller decides what opening offline maps
            // does.
            SecondaryDriveButton(
                text = stringResource(R.string.onboarding_map_data_action),
                onClick = onOpenOfflineMaps,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
