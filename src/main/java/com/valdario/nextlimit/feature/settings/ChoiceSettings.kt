/*
 * Renders two settings controls: a generic single-choice row of filter chips under a settings
 * header, and a confidence slider. ChoiceSetting marks chips by comparing each option's value to
 * the selected value. ConfidenceSetting keeps the dragged value in local state keyed on the stored
 * value, so a new stored value resets the slider.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.SettingsRow
import com.valdario.nextlimit.feature.settings.R
import kotlin.math.roundToInt

@Composable
internal fun <T> ChoiceSetting(
    title: String,
    description: String,
    currentValue: String,
    options: List<ChoiceOption<T>>,
    selected: T,
    enabled: Boolean,
    onSelected: (T) -> Unit,
) {
    SettingsRow(
        title = title,
        modifier = Modifier.fillMaxWidth(),
        description = description,
        enabled = enabled,
    ) {
        CurrentValueText(currentValue)
    }
    // Horizontal scrolling lets a long option list run past the screen width instead of wrapping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
    ) {
        // Selection uses plain equality, so every option whose value equals selected shows as
        // selected; an empty list leaves the row blank.
        options.forEach { option ->
            val isSelected = option.value == selected
            // Remembering the click lambda per onSelected and option reuses it across
            // recompositions and rebuilds it when either changes.
            val selectOption = remember(onSelected, option) { { onSelected(option.value) } }
            FilterChip(
                selected = isSelected,
                onClick = selectOption,
                label = { Text(option.label) },
                modifier = Modifier.heightIn(min = NextLimitDimensions.minimumTouchTarget),
                enabled = enabled,
            )
        }
    }
}

/**
 * The local value feeds both the slider and the percent label, so the label tracks the drag before
 * anything is committed.
 */
@Composable
internal fun ConfidenceSetting(
    storedValue: Double,
    enabled: Boolean,
    onValueCommitted: (Double) -> Unit,
) {
    // Holds the slider position locally; it is only committed when the drag finishes.
    val pendingValue = remember(storedValue) { mutableFloatStateOf(storedValue.toFloat()) }
    // The label rounds rather than truncates, so a float product such as 54.99 shows as 55.
    SliderSetting(
        title = stringResource(R.string.settings_confidence_title),
        description = stringResource(R.string.settings_confidence_description),
        currentValue = stringResource(
            R.string.settings_percent_value,
            (pendingValue.floatValue * 100).roundToInt(),
        ),
        value = pendingValue.floatValue,
        valueRange = 0.5f..1f,
        steps = 9,
        enabled = enabled,
        testTag = "settings_minimum_confidence",
        onValueChange = remember(pendingValue) {
            { updatedValue -> pendingValue.floatValue = updatedValue }
        },
        onValueChangeFinished = remember(onValueCommitted, pendingValue) {
            { onValueCommitted(pendingValue.floatValue.toDouble()) }
        },
    )
}
