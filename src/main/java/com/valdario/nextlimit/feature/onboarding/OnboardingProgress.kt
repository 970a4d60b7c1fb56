/*
 * Shows onboarding progress as the product name, a step caption and a progress bar, all derived
 * from the current step's position in the OnboardingStep enum. Also renders the anticipation step
 * as a header followed by an illustration.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.valdario.nextlimit.core.designsystem.NextLimitColors
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography

@Composable
internal fun OnboardingProgress(step: OnboardingStep) {
    // Ordinal is zero-based, so adding one makes the first step read as 1. For example, ordinal 1
    // of 4 entries gives 2/4.
    val stepNumber = step.ordinal + 1
    Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.onboarding_product_name),
                color = MaterialTheme.colorScheme.onBackground,
                style = NextLimitTypography.roadName,
            )
            Text(
                text = stringResource(R.string.onboarding_progress, stepNumber, OnboardingStep.entries.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.caption,
            )
        }
        // The fraction never reaches 0, and the last step fills the bar to 1.0. The semantics give
        // accessibility services the same count as plain text.
        LinearProgressIndicator(
            progress = { stepNumber.toFloat() / OnboardingStep.entries.size },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { stateDescription = "$stepNumber/${OnboardingStep.entries.size}" },
            color = NextLimitColors.Accent,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
    }
}

@Composable
internal fun AnticipationStep() {
    // No layout of its own, so the caller's container arranges the header and illustration.
    StepHeader(
        title = stringResource(R.string.onboarding_anticipation_title),
        body = stringResource(R.string.onboarding_anticipation_body),
    )
    RoadSignsIllustration()
}
