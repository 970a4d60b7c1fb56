/*
 * Shows the settings screen. SettingsRoute gets the state from a Hilt-provided SettingsViewModel
 * and passes it, along with the view model's action handler, to the stateless SettingsScreen.
 * SettingsScreen lays out a padded LazyColumn and hands the callbacks to settingsContent to build
 * the items. The constants set the slider ranges, step counts, test tags and reminder choices.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing

/**
 * Compose Slider steps count only the stops between the two ends, so 9 steps split 0.5 to 1.0 into
 * 10 intervals of 0.05.
 */
private const val CONFIDENCE_SLIDER_STEPS = 9
private const val CONFIDENCE_SLIDER_TAG = "settings_minimum_confidence"
private const val FIVE_MINUTES = 5
private const val MAXIMUM_CONFIDENCE = 1.0f
private const val MAXIMUM_SIMULATION_SPEED = 200.0f
private const val MAXIMUM_SPEECH_RATE = 1.2f
private const val MINIMUM_CONFIDENCE = 0.5f
private const val MINIMUM_SIMULATION_SPEED = 0.0f
private const val MINIMUM_SPEECH_RATE = 0.85f
private const val ONE_MINUTE = 1
private const val PERCENT_MULTIPLIER = 100.0f
/**
 * 39 steps split 0 to 200 into 40 intervals of 5.
 */
private const val SIMULATION_SPEED_SLIDER_STEPS = 39
private const val SIMULATION_SPEED_SLIDER_TAG = "settings_simulation_speed"
private const val SLIDER_ROUNDING_FACTOR = 20.0
/**
 * 6 steps split 0.85 to 1.2 into 7 intervals of 0.05.
 */
private const val SPEECH_RATE_SLIDER_STEPS = 6
private const val SPEECH_RATE_SLIDER_TAG = "settings_speech_rate"
private const val TEN_MINUTES = 10
private const val THREE_MINUTES = 3

// Reminder intervals, in minutes, offered for the current speed limit reminder.
private val CURRENT_LIMIT_REMINDER_INTERVALS = listOf(ONE_MINUTE, THREE_MINUTES, FIVE_MINUTES, TEN_MINUTES)

@Composable
fun SettingsRoute(
    onBackClick: () -> Unit,
    onSectionClick: (SettingsSection) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the view model is not read while
    // the screen is hidden.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    SettingsScreen(
        uiState = uiState,
        onBackClick = onBackClick,
        onSectionClick = onSectionClick,
        onAction = viewModel::onAction,
        modifier = modifier,
    )
}

@Composable
fun SettingsScreen(
    uiState: SettingsUiState,
    onBackClick: () -> Unit,
    onSectionClick: (SettingsSection) -> Unit,
    onAction: (SettingsAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every control is disabled while the settings load, so edits cannot act on values that have
    // not arrived yet.
    val controlsEnabled = !uiState.isLoading

    // The safeDrawing insets keep the list clear of system bars and display cutouts, and the
    // larger bottom padding leaves extra space after the last item.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(
            start = NextLimitSpacing.space24,
            top = NextLimitSpacing.space24,
            end = NextLimitSpacing.space24,
            bottom = NextLimitSpacing.space40,
        ),
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space24),
    ) {
        // The back, section and action callbacks are passed on unchanged, so every event still
        // reaches the caller or the view model.
        settingsContent(
            uiState = uiState,
            onBackClick = onBackClick,
            controlsEnabled = controlsEnabled,
            onAction = onAction,
            onSectionClick = onSectionClick,
        )
    }
}
