/*
 * Renders the onboarding screen's header text and its bottom action area. OnboardingActions holds
 * no state: it reads OnboardingUiState to choose buttons, first by step and then, on the location
 * step, by permission status. Each tap goes to one of three callbacks the caller supplies.
 * StepHeader stacks a title over body text.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PrimaryDriveButton
import com.valdario.nextlimit.core.model.LocationPermissionStatus

@Composable
internal fun StepHeader(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12)) {
        // Marked as a semantic heading so accessibility services can navigate to the title.
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onBackground,
            style = NextLimitTypography.distanceDisplay
        )
        Text(
            text = body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = NextLimitTypography.body
        )
    }
}

@Composable
internal fun OnboardingActions(
    uiState: OnboardingUiState,
    onContinue: () -> Unit,
    onRequestLocation: () -> Unit,
    onContinueWithoutLocation: () -> Unit
) {
    // Every step except LOCATION shows one continue button; READY labels it as start instead. It
    // is disabled while isCompleting, so repeat taps during completion do nothing.
    if (uiState.step != OnboardingStep.LOCATION) {
        PrimaryDriveButton(
            text = stringResource(
                if (uiState.step == OnboardingStep.READY) R.string.onboarding_start else R.string.onboarding_continue
            ),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.isCompleting
        )
        // Returning here keeps the location-specific controls below from rendering as well.
        return
    }

    // Any status short of PRECISE offers another request, with the label chosen by actionLabel for
    // that status.
    when (uiState.locationPermissionStatus) {
        LocationPermissionStatus.NOT_REQUESTED,
        LocationPermissionStatus.APPROXIMATE,
        LocationPermissionStatus.DENIED,
        LocationPermissionStatus.PERMANENTLY_DENIED -> {
            PrimaryDriveButton(
                text = uiState.locationPermissionStatus.actionLabel(),
                onClick = onRequestLocation,
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isLocationRequestInFlight
            )
            // The skip link appears only once the user has been asked; for example, APPROXIMATE or
            // DENIED shows it, but NOT_REQUESTED does not.
            if (uiState.locationPermissionStatus != LocationPermissionStatus.NOT_REQUESTED) {
                Text(
                    text = stringResource(R.string.onboarding_continue_without_location),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = NextLimitDimensions.minimumTouchTarget)
                        .clickable(onClick = onContinueWithoutLocation)
                        .padding(NextLimitSpacing.space12),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = NextLimitTypography.status
                )
            }
        }

        // With precise location granted, only continue is offered, and this button is not gated by
        // isCompleting.
        LocationPermissionStatus.PRECISE -> PrimaryDriveButton(
            text = stringResource(R.string.onboarding_continue),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
