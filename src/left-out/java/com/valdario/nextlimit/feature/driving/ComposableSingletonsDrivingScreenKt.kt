/*
 * Holds composable content blocks that never change: text labels with a RowScope receiver that
 * read string resources, one empty block, a caption shown inside animated visibility, and sample
 * renderings of DrivingScreen. Each block is a val built once, so the same lambda instance is
 * passed on every recomposition. The sample renderings give DrivingScreen two empty callbacks and
 * differ only in the state they pass in.
 */
package com.valdario.nextlimit.feature.driving

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth

// Capture-free composable lambdas shared by the driving screen and its previews.
object `ComposableSingletons$DrivingScreenKt` {
  internal val `lambda$382790205`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.driving_dashboard))
  }

  internal val `lambda$1772350388`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.driving_report))
  }

  /**
   * Emits nothing, for a slot that needs composable content but should draw none.
   */
  internal val `lambda$1827708081`: @Composable () -> Unit = {
  }

  internal val `lambda$_1940691728`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.driving_report_cancel))
  }

  internal val `lambda$330647989`: @Composable () -> Unit = {
    Text(stringResource(R.string.driving_report))
  }

  internal val `lambda$_165775959`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.driving_report_incorrect_limit))
  }

  internal val `lambda$578367136`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.driving_report_road_works))
  }

  internal val `lambda$_1570033695`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.driving_report_other))
  }

  /**
   * The AnimatedVisibilityScope receiver means this caption is only invoked as the content of an
   * animated visibility container. The top padding separates it from whatever sits above it.
   */
  internal val `lambda$208643078`: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
      stringResource(R.string.driving_announcement_completed),
      modifier = Modifier.padding(top = NextLimitSpacing.space8),
      color = MaterialTheme.colorScheme.tertiary,
      style = NextLimitTypography.caption,
    )
  }

  /**
   * Builds the state directly, so every field except the zero speed keeps its DrivingUiState
   * default.
   */
  internal val `lambda$1221409857`: @Composable () -> Unit = {
    DrivingScreen(DrivingUiState(vehicleSpeedKph = 0.0), {  }, {  })
  }

  internal val `lambda$_451069698`: @Composable () -> Unit = {
    DrivingScreen(previewState(), {  }, {  })
  }

  /**
   * Passes three positional values to previewState instead of the defaults used in the block
   * above.
   */
  internal val `lambda$1547116795`: @Composable () -> Unit = {
    DrivingScreen(previewState(130, 110, 1200), {  }, {  })
  }

  /**
   * Passes null for all three positional arguments, so the screen renders with those values
   * absent.
   */
  internal val `lambda$_1971185061`: @Composable () -> Unit = {
    DrivingScreen(previewState(null, null, null), {  }, {  })
  }

  /**
   * The named argument changes only the location quality and leaves the other previewState
   * defaults as they are.
   */
  internal val `lambda$_379895059`: @Composable () -> Unit = {
    DrivingScreen(previewState(locationQuality = LocationQuality.POOR), {  }, {  })
  }

  internal val `lambda$295338102`: @Composable () -> Unit = {
    DrivingScreen(previewState(providerHealth = ProviderHealth.DEGRADED), {  }, {  })
  }

  internal val `lambda$_1602428470`: @Composable () -> Unit = {
    DrivingScreen(previewState(), {  }, {  })
  }
}
