/*
 * Shows the final onboarding step: a header whose body text depends on the location permission
 * result, a fixed sample speed-limit sign, and a centered tagline. It also defines a radio-style
 * option row that holds no state of its own; the caller passes the selection and handles the
 * click.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.SpeedLimitSign
import com.valdario.nextlimit.core.designsystem.SpeedLimitSignState
import com.valdario.nextlimit.core.model.LocationPermissionStatus

/**
 * The caller owns the selection. It passes `selected` and must update it in `onClick`, otherwise
 * the radio button never changes.
 */
@Composable
internal fun AudioBehaviorOption(
  label: String,
  selected: Boolean,
  onClick: () -> Unit,
) {
  // The whole row is one selectable target with radio role, so screen readers announce label and
  // state together; the minimum height keeps it tappable even with short text.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = NextLimitDimensions.minimumTouchTarget)
      .selectable(
        selected = selected,
        onClick = onClick,
        role = Role.RadioButton,
      )
      .semantics { this.selected = selected },
    horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The row handles the click; the radio button only reflects the state.
    RadioButton(selected = selected, onClick = null)
    Text(
      text = label,
      style = NextLimitTypography.body,
      color = MaterialTheme.colorScheme.onSurface,
    )
  }
}

@Composable
internal fun ReadyStep(locationPermissionStatus: LocationPermissionStatus) {
  val title = stringResource(R.string.onboarding_ready_title)
  // Only PRECISE gets the normal body; any other status, such as approximate or denied, gets the
  // without-location text.
  val body = if (locationPermissionStatus == LocationPermissionStatus.PRECISE) {
    stringResource(R.string.onboarding_ready_body)
  } else {
    stringResource(R.string.onboarding_ready_without_location)
  }
  // These three elements are emitted straight into the caller's layout, so that container decides
  // how they stack.
  StepHeader(title = title, body = body)
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = NextLimitSpacing.space24),
    contentAlignment = Alignment.Center,
  ) {
    // A literal 90 in CURRENT state, used as a sample sign, not a live reading.
    SpeedLimitSign(
      limitKph = 90,
      state = SpeedLimitSignState.CURRENT,
      size = NextLimitDimensions.speedSignMedium,
    )
  }
  // Full width is needed so center alignment centers the text across the screen, not inside its
  // own wrapped width.
  Text(
    text = stringResource(R.string.onboarding_tagline),
    modifier = Modifier.fillMaxWidth(),
    style = NextLimitTypography.body,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    textAlign = TextAlign.Center,
  )
}
