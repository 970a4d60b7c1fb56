/*
 * Renders four fixed-size, dark-background Compose previews of app scenarios: an idle dashboard,
 * an active dashboard with simulation controls, the driving map, and an approaching speed change.
 * Each preview passes its widgets to ScenarioPreviewFrame, which applies the dark theme, fills the
 * screen with a surface and stacks the children in a padded, evenly spaced column. ProductHeader
 * supplies the title-and-subtitle block used by three of the previews. All callbacks are empty
 * lambdas because a preview takes no input.
 */
package com.valdario.nextlimit.core.designsystem.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTheme
import com.valdario.nextlimit.core.designsystem.NextLimitTypography

/**
 * Annotation arguments must be compile-time constants, so these are const vals; the colour stays a
 * Long because the Preview backgroundColor parameter takes a Long ARGB value.
 */
private const val PREVIEW_BACKGROUND = 0xFF090C10
/**
 * Passed as widthDp and heightDp, so every scenario is drawn on the same phone-sized canvas.
 */
private const val SCREEN_WIDTH = 390
private const val SCREEN_HEIGHT = 844

@Preview(
    name = "Dashboard - Idle",
    widthDp = SCREEN_WIDTH,
    heightDp = SCREEN_HEIGHT,
    showBackground = true,
    backgroundColor = PREVIEW_BACKGROUND,
)
@Composable
private fun DashboardIdlePreview() {
    ScenarioPreviewFrame {
        ProductHeader(
            title = "NextLimit",
            subtitle = "Dashboard idle - aucun signal critique",
        )
        // Idle case: the current speed of 72 sits below the "78" label.
        VehicleStatusPanel(
            speedLimf = "78",
            currentSpeedKmh = 72,
            speedLimit = OdometerDisplayUnit.KM,
        )
    }
}

@Preview(
    name = "Dashboard - Active",
    widthDp = SCREEN_WIDTH,
    heightDp = SCREEN_HEIGHT,
    showBackground = true,
    backgroundColor = PREVIEW_BACKGROUND,
)
@Composable
private fun DashboardActivePreview() {
    ScenarioPreviewFrame {
        ProductHeader(
            title = "Dashboard actif",
            subtitle = "Cartographie locale et simulation active",
        )
        // The flags describe a running, unpaused simulation with the overlay shown.
        IconNavigationActions(
            showOverlay = true,
            onToggleMapLayers = { /* Preview sans clic utile */ },
            onToggleDrivingSimulation = { /* Preview sans clic utile */ },
            isSimulating = true,
            isPaused = false,
            onOpenLimitOverride = { /* Preview sans clic utile */ },
        )
        SimulationFlowScreen(
            currentSpeed = 62,
            commandedSpeed = 700,
            progressLabel = "42%",
            modeLabel = "Direct",
            expanded = true,
            onToggleExpand = {},
            onDecreaseSpeed = {},
            onIncreaseSpeed = {},
            onSetPreset = {},
            onPause = {},
            onStop = {},
        )
        VehicleStatusPanel(
            speedLimf = "78",
            currentSpeedKmh = 62,
            speedLimit = OdometerDisplayUnit.KM,
        )
    }
}

@Preview(
    name = "Driving Screen",
    widthDp = SCREEN_WIDTH,
    heightDp = SCREEN_HEIGHT,
    showBackground = true,
    backgroundColor = PREVIEW_BACKGROUND,
)
@Composable
private fun DrivingScreenPreview() {
    ScenarioPreviewFrame {
        // The speed card goes in through the overlay parameter, and the road view goes in as the
        // trailing content lambda.
        DrivingMapSurface(
            showOverlay = true,
            onToggleMapLayers = {},
            overlay = {
                VehicleSpeedCard(
                    currentSpeedLabel = "72 km/h",
                    speedLimitLabel = "78",
                    progress = 0.92f,
                    streetNameLabel = "Rue Montaigne",
                    accentColor = Color(0xFF10B981),
                )
            },
        ) {
            RoadPreviewWithVehicleHUD(
                accentColor = Color(0xFF10B981),
                posture = PerceptionPosture.DROP,
                dangerSeverity = PerceptionDangerLevel.CLEAR,
            )
        }
    }
}

@Preview(
    name = "Speed Change Approaching",
    widthDp = SCREEN_WIDTH,
    heightDp = SCREEN_HEIGHT,
    showBackground = true,
    backgroundColor = PREVIEW_BACKGROUND,
)
@Composable
private fun SpeedChangeApproachingPreview() {
    ScenarioPreviewFrame {
        ProductHeader(
            title = "Changement proche",
            subtitle = "Preparation mentale avant la rupture de limite",
        )
        // Passing speedChange = null previews the card without speed-change data, collapsed, with
        // arrivalAtSeconds set to 6.
        NudgeCard(
            expanded = false,
            arrivalAtSeconds = 6,
            speedChange = null,
            onToggleExpanded = {},
        )
        // The current speed of 72 is above the "70" label, unlike the idle preview, where it was
        // below 78.
        VehicleStatusPanel(
            speedLimf = "70",
            currentSpeedKmh = 72,
            speedLimit = OdometerDisplayUnit.KM,
        )
    }
}

/**
 * Forces darkTheme = true so every scenario renders dark whatever the system setting is. The
 * surface reads its colour inside the theme, so it takes that theme's background.
 */
@Composable
private fun ScenarioPreviewFrame(content: @Composable ColumnScope.() -> Unit) {
    NextLimitTheme(darkTheme = true) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(NextLimitSpacing.space24),
                verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space20),
            ) {
                // The ColumnScope receiver lets callers use column-specific modifiers on their
                // children.
                content()
            }
        }
    }
}

/**
 * Draws the title in the roadName style and the subtitle as a caption, 4 spacing units apart.
 * Colours come from whatever MaterialTheme encloses the call, so outside ScenarioPreviewFrame the
 * caller's theme decides them.
 */
@Composable
internal fun ProductHeader(
    title: String,
    subtitle: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space4),
    ) {
        Text(
            text = title,
            style = NextLimitTypography.roadName,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(
            text = subtitle,
            style = NextLimitTypography.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
