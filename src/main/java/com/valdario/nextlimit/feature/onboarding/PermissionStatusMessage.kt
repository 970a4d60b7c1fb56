/*
 * Maps a LocationPermissionStatus to a status tone, a label and an explanation, then lays them out
 * in a full-width card with the dot beside two stacked lines of text. The label is computed once
 * and serves both as the visible heading and as the card's accessibility state, so sighted and
 * screen-reader users get the same wording.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.StatusDot
import com.valdario.nextlimit.core.designsystem.StatusTone
import com.valdario.nextlimit.core.model.LocationPermissionStatus

// Card showing the location permission status as a tone dot, a label and an explanation.
@Composable
internal fun PermissionStatusMessage(status: LocationPermissionStatus) {
    // The when is exhaustive over the enum with no else branch, so adding a status fails to
    // compile until it gets a tone here.
    val tone = when (status) {
        LocationPermissionStatus.PRECISE -> StatusTone.SUCCESS
        LocationPermissionStatus.APPROXIMATE -> StatusTone.WARNING
        // APPROXIMATE and DENIED share the warning tone, so only the label and explanation text
        // tell them apart.
        LocationPermissionStatus.DENIED -> StatusTone.WARNING
        LocationPermissionStatus.PERMANENTLY_DENIED -> StatusTone.DANGER
        LocationPermissionStatus.NOT_REQUESTED -> StatusTone.NEUTRAL
    }
    val label = status.label()
    val explanation = status.explanation()
    PremiumCard(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { stateDescription = label },
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(tone)
            Column(
                verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space4),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = NextLimitTypography.status,
                )
                Text(
                    text = explanation,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = NextLimitTypography.caption,
                )
            }
        }
    }
}
