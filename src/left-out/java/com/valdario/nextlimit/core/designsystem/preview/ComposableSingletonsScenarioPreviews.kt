/*
 * Holds reusable composable content blocks that lay out sample driving screens, each typed as a
 * ColumnScope extension so it can use column-only modifiers such as weight and align. Three of the
 * larger blocks (the idle start screen, the active session screen and the imminent-change screen)
 * pass a smaller block as the content of a PremiumCard. This keeps each card body and the screen
 * around it in separate values. Every block is a private val read through an internal getter whose
 * JVM name is fixed with JvmName. The blocks keep no state apart from one remembered click
 * handler, and both click handlers are empty lambdas.
 */
package com.valdario.nextlimit.core.designsystem.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valdario.nextlimit.core.designsystem.ConnectionIndicatorState
import com.valdario.nextlimit.core.designsystem.DriveStatusIndicatorState
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.SpeedLimitSign
import com.valdario.nextlimit.core.designsystem.SpeedLimitSignState
import com.valdario.nextlimit.core.designsystem.ConnectionStatusRow
import com.valdario.nextlimit.core.designsystem.DriveStatusIndicator
import com.valdario.nextlimit.core.designsystem.MetricLabel
import com.valdario.nextlimit.core.designsystem.PrimaryDriveButton
import com.valdario.nextlimit.core.designsystem.SecondaryDriveButton
import com.valdario.nextlimit.core.designsystem.SectionHeader
import com.valdario.nextlimit.core.designsystem.UpcomingSpeedLimitCard

/**
 * Composable content lambdas shared by the scenario previews.
 */
@Suppress("unused")
internal object `ComposableSingletons$ScenarioPreviewsKt` {
  /**
   * Active-drive layout: a header row, then the large current sign and its caption, then the
   * upcoming-limit card and a connection row. Both Spacers below carry weight 1f, so any free
   * column height is split evenly between them. With 200 dp left over, each Spacer takes 100 dp,
   * which places the sign block midway between the header row and the bottom card.
   */
  private val lambda_152311661: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // SpaceBetween puts the header at the start edge and the status indicator at the end edge of
      // the full-width row.
      ProductHeader(title = "D 902", subtitle = "Direction Centre-ville")
      DriveStatusIndicator(
        state = DriveStatusIndicatorState.ACTIVE,
        label = "Actif",
      )
    }

    Spacer(modifier = Modifier.weight(1f))

    SpeedLimitSign(
      limitKmh = 90,
      size = NextLimitDimensions.speedSignLarge,
      state = SpeedLimitSignState.CURRENT,
      modifier = Modifier.align(Alignment.CenterHorizontally),
    )

    Text(
      text = "Limitation actuelle",
      style = NextLimitTypography.status,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.align(Alignment.CenterHorizontally),
    )

    Spacer(modifier = Modifier.weight(1f))

    UpcomingSpeedLimitCard(
      limitKmh = 70,
      title = "Prochaine limitation",
      distanceLabel = "dans 300 m",
      modifier = Modifier.fillMaxWidth(),
    )

    ConnectionStatusRow(
      label = "Données routières",
      value = "Connecté",
      state = ConnectionIndicatorState.CONNECTED,
    )
  }

  /**
   * Returns the same lambda instance on every call because it only reads the stored property.
   * JvmName fixes the getter's name as seen from the JVM, independent of its Kotlin name.
   */
  @JvmName(name = "getLambda\$_152311661\$designsystem_debug")
  internal fun getLambda152311661(): @Composable ColumnScope.() -> Unit = lambda_152311661

  /**
   * Card body for the idle screen: a medium sign in UNKNOWN state with limitKmh set to null,
   * stacked over a caption that says the limit is pending. spacedBy puts space16 between the two
   * children, with no extra space before the first child or after the last.
   */
  private val lambda1888275474: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(space = NextLimitSpacing.space16),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      SpeedLimitSign(
        limitKmh = null,
        size = NextLimitDimensions.speedSignMedium,
        state = SpeedLimitSignState.UNKNOWN,
      )
      Text(
        text = "Limitation en attente",
        style = NextLimitTypography.status,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }

  @JvmName(name = "getLambda\$1888275474\$designsystem_debug")
  internal fun getLambda1888275474(): @Composable ColumnScope.() -> Unit = lambda1888275474

  /**
   * Idle start screen. PremiumCard receives lambda1888275474 as its content, so editing that block
   * also changes this screen's card. The single weighted Spacer takes all free height, which pins
   * the start button to the bottom of the column.
   */
  private val lambda1097133192: @Composable ColumnScope.() -> Unit = {
    ProductHeader(
      title = "NextLimit",
      subtitle = "Votre prochaine limitation, annoncée à temps.",
    )

    DriveStatusIndicator(
      state = DriveStatusIndicatorState.IDLE,
      label = "Prêt à démarrer",
    )

    PremiumCard(modifier = Modifier.fillMaxWidth(), content = lambda1888275474)

    ConnectionStatusRow(
      label = "Localisation",
      value = "En attente",
      state = ConnectionIndicatorState.CONNECTING,
    )
    Spacer(modifier = Modifier.weight(1f))
    PrimaryDriveButton(
      text = "Démarrer la session",
      onClick = {},
      modifier = Modifier.fillMaxWidth(),
    )
  }

  @JvmName(name = "getLambda\$1097133192\$designsystem_debug")
  internal fun getLambda1097133192(): @Composable ColumnScope.() -> Unit = lambda1097133192

  /**
   * Card body for the active session: the sign and the metric sit side by side, with
   * spacedBy(space20) giving a fixed gap between them rather than spreading them across the row.
   */
  private val lambda1048468420: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(space = NextLimitSpacing.space20),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      SpeedLimitSign(
        limitKmh = 90,
        size = NextLimitDimensions.speedSignMedium,
        state = SpeedLimitSignState.CURRENT,
      )
      // The value text repeats the 90 km/h that is passed as limitKmh to the sign beside it, so
      // the two must be changed together.
      MetricLabel(value = "90 km/h", label = "Limitation actuelle")
    }
  }

  @JvmName(name = "getLambda\$1048468420\$designsystem_debug")
  internal fun getLambda1048468420(): @Composable ColumnScope.() -> Unit = lambda1048468420

  /**
   * Active session screen, built around lambda1048468420 as its card content, and it passes
   * roadName to UpcomingSpeedLimitCard where lambda_152311661 does not. The stop button's empty
   * handler is wrapped in remember, so recomposition hands SecondaryDriveButton the same instance
   * each time. The start button on the idle screen instead gets a plain {} literal.
   */
  private val lambda969946810: @Composable ColumnScope.() -> Unit = {
    ProductHeader(title = "NextLimit", subtitle = "Session de conduite")

    DriveStatusIndicator(
      state = DriveStatusIndicatorState.ACTIVE,
      label = "Session active",
    )

    PremiumCard(modifier = Modifier.fillMaxWidth(), content = lambda1048468420)

    UpcomingSpeedLimitCard(
      limitKmh = 70,
      title = "Prochaine limitation",
      distanceLabel = "dans 300 m",
      modifier = Modifier.fillMaxWidth(),
      roadName = "D 902",
    )

    Spacer(modifier = Modifier.weight(1f))
    val onClick = remember { {} }
    SecondaryDriveButton(
      text = "Arrêter la session",
      onClick = onClick,
      modifier = Modifier.fillMaxWidth(),
    )
  }

  @JvmName(name = "getLambda\$969946810\$designsystem_debug")
  internal fun getLambda969946810(): @Composable ColumnScope.() -> Unit = lambda969946810

  /**
   * Card body for the imminent-change screen: a distance headline in the primary color, a large
   * UPCOMING sign, then a spelled-out sentence and a line of road context.
   */
  private val lambda171526097: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(space = NextLimitSpacing.space16),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The distance is written out as text, so it must be kept equal by hand to the 70 and 300 m
      // used by the sign and the sentence below.
      Text(
        text = "DANS 300 M",
        style = NextLimitTypography.status,
        color = MaterialTheme.colorScheme.primary,
      )
      SpeedLimitSign(
        limitKmh = 70,
        size = NextLimitDimensions.speedSignLarge,
        state = SpeedLimitSignState.UPCOMING,
      )
      Text(
        text = "Limitation 70 dans 300 mètres",
        style = NextLimitTypography.roadName,
        color = MaterialTheme.colorScheme.onSurface,
      )
      Text(
        text = "D 902 · Entrée d'agglomération",
        style = NextLimitTypography.body,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }

  @JvmName(name = "getLambda\$171526097\$designsystem_debug")
  internal fun getLambda171526097(): @Composable ColumnScope.() -> Unit = lambda171526097

  /**
   * Imminent-change screen. Two weight-1f Spacers split the free height evenly around the
   * lambda171526097 card, which centers the card between the status indicator and the bottom row.
   * The bottom row pairs the current 90 km/h metric with a small CURRENT sign, so the current and
   * upcoming limits appear together.
   */
  private val lambda1952402459: @Composable ColumnScope.() -> Unit = {
    SectionHeader(
      title = "Changement imminent",
    )

    DriveStatusIndicator(
      state = DriveStatusIndicatorState.ACTIVE,
      label = "Annonce prête",
    )

    Spacer(modifier = Modifier.weight(1f))

    PremiumCard(modifier = Modifier.fillMaxWidth(), content = lambda171526097)

    Spacer(modifier = Modifier.weight(1f))

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // SpaceBetween places the metric at the start edge and the small sign at the end edge of the
      // row.
      MetricLabel(value = "90 km/h", label = "Actuellement")
      SpeedLimitSign(
        limitKmh = 90,
        size = NextLimitDimensions.speedSignSmall,
        state = SpeedLimitSignState.CURRENT,
      )
    }
  }

  /**
   * Like the other getters, this only returns the stored lambda. The nested card bodies are read
   * directly as fields inside the larger blocks, not through their getters.
   */
  @JvmName(name = "getLambda\$1952402459\$designsystem_debug")
  internal fun getLambda1952402459(): @Composable ColumnScope.() -> Unit = lambda1952402459
}
