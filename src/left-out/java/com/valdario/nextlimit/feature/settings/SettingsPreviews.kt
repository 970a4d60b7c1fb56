/*
 * Shows four settings-area content screens as Compose previews, each wrapped in NextLimitTheme so
 * they use the app's theme. Every preview gives its screen fixed state or fixed labels, and an
 * empty lambda for every callback. Taps therefore change nothing, and no view model or data source
 * is needed to render them.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.valdario.nextlimit.core.designsystem.NextLimitTheme

@Composable
@Preview(name = "Settings debug", showBackground = true)
internal fun SettingsScreenPreview() {
    NextLimitTheme {
        // Only themeMode is set, to ThemeMode.SYSTEM, so every other SettingsUiState field keeps
        // its default value.
        SettingsContentScreen(
            state = SettingsUiState(themeMode = ThemeMode.SYSTEM),
            onSpeedDisplayStrategyChange = {},
            onSpeedUnitChange = {},
            onOfflineMapsViewModeChange = {},
            onPrivateModeChange = {},
            onThemeModeChange = {},
            onQuit = {},
            onOpenOfflineMaps = {},
            onOpenDiagnostics = {},
            onOpenDebug = {},
            onOpenAbout = {},
            onBack = {},
            onActionSelect = {},
        )
    }
}

@Composable
@Preview(name = "Debug settings menu", showBackground = true)
internal fun DebugSettingsScreenPreview() {
    NextLimitTheme {
        // This screen reuses the same SettingsUiState shape as the main settings screen, with the
        // same single themeMode value.
        DebugSettingsContentScreen(
            state = SettingsUiState(themeMode = ThemeMode.SYSTEM),
            onSnapshotModeChange = {},
            onForceOffRouteChange = {},
            onDebugModeChange = {},
            onBack = {},
        )
    }
}

@Composable
@Preview(name = "About", showBackground = true)
internal fun AboutScreenPreview() {
    NextLimitTheme {
        AboutContentScreen(
            onBack = {},
            onRealtimeDonationClick = {},
            onLaterDonationClick = {},
            onOpenMapComponentLicense = {},
        )
    }
}

@Composable
@Preview(name = "Diagnostics", showBackground = true)
internal fun DiagnosticsScreenPreview() {
    NextLimitTheme {
        // The labels are already-formatted strings, so the preview shows them exactly as written,
        // and the null errorMessage covers the case with no error.
        DiagnosticsContentScreen(
            lastGpsFixSummary = "41.016480°, 28.980040°",
            lastGpsFixAgeLabel = "4s ago",
            logStateLabel = "Writing to device",
            logSizeLabel = "356.2 KB",
            errorMessage = null,
            onExportLogs = {},
            onShareLogs = {},
            onBack = {},
        )
    }
}
