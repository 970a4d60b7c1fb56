/*
 * Shows a slider for each setting while holding the dragged value in local Compose state, and
 * reports a rounded value only when the drag finishes. Each setting composable keeps its own
 * pending float and passes it to SliderSetting. SliderSetting draws a SettingsRow with the
 * formatted value and then a Slider below it.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.valdario.nextlimit.core.designsystem.SettingsRow
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.math.roundToInt

// Speech-rate and simulation-speed settings, and the generic slider setting
// they both build on.
@Composable
internal fun SpeechRateSetting(
    storedValue: Double,
    enabled: Boolean,
    onValueCommitted: (Double) -> Unit,
) {
    // Keyed on storedValue, so a new committed value from the caller resets the pending value.
    // Between commits, drags change only this local state.
    var pendingValue by remember(storedValue) { mutableFloatStateOf(storedValue.toFloat()) }

    // With 6 steps, the range 0.85..1.20 has 8 positions 0.05 apart. Rounding pendingValue×20
    // removes float error; for example, 1.0499 becomes 20.998, then 21, then 1.05.
    SliderSetting(
        title = stringResource(R.string.settings_speech_rate_title),
        description = stringResource(R.string.settings_speech_rate_description),
        currentValue = stringResource(R.string.settings_speech_rate_value, pendingValue),
        value = pendingValue,
        valueRange = 0.85f..1.20f,
        steps = 6,
        enabled = enabled,
        testTag = "settings_speech_rate",
        onValueChange = { pendingValue = it },
        // Snap the committed rate to steps of 0.05.
        onValueChangeFinished = { onValueCommitted(((pendingValue * 20.0).roundToInt()) / 20.0) },
    )
}

@Composable
internal fun SimulationSpeedSetting(
    storedValue: Int,
    enabled: Boolean,
    onValueCommitted: (Int) -> Unit,
) {
    // This works the same way as the speech rate: it resets when storedValue changes and is
    // committed only on finish.
    var pendingValue by remember(storedValue) { mutableFloatStateOf(storedValue.toFloat()) }

    // With 39 steps, the range 0..200 has 41 positions 5 apart, so roundToInt yields values such
    // as 0, 5, …, 200.
    SliderSetting(
        title = stringResource(R.string.settings_debug_speed_title),
        description = stringResource(R.string.settings_debug_speed_description),
        currentValue = stringResource(R.string.settings_speed_value, pendingValue.roundToInt()),
        value = pendingValue,
        valueRange = 0f..200f,
        steps = 39,
        enabled = enabled,
        testTag = "settings_simulation_speed",
        onValueChange = { pendingValue = it },
        onValueChangeFinished = { onValueCommitted(pendingValue.roundToInt()) },
    )
}

@Composable
internal fun SliderSetting(
    title: String,
    description: String,
    currentValue: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    enabled: Boolean,
    testTag: String,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
) {
    SettingsRow(
        title = title,
        modifier = Modifier.fillMaxWidth(),
        description = description,
        enabled = enabled,
    ) { CurrentValueText(currentValue) }

    // The semantics let accessibility services announce the setting title and the formatted value
    // rather than a raw float.
    val sliderModifier = Modifier
        .fillMaxWidth()
        .testTag(testTag)
        .semantics {
            contentDescription = title
            stateDescription = currentValue
        }

    // The Slider is emitted after the row as a sibling, not inside it, so the caller's layout
    // decides how the two are placed.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = sliderModifier,
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
    )
}
