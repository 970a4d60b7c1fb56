/*
 * Builds the drive simulator settings screen in Jetpack Compose. A route composable gets a Hilt
 * view model, collects its UI state with lifecycle awareness, and passes that state and a set of
 * callbacks to a stateless screen. The screen is a lazy column with a header, a description card,
 * a scenario dropdown, play/pause/restart buttons with speed chips, a timeline slider, and a
 * diagnostic overlay of label/value rows. User actions go back to the view model only through
 * those callbacks. The only state kept locally is the dropdown's open flag and the speed row's
 * scroll position. Private helpers turn nullable numbers into localized strings, falling back to
 * an "unknown", "none" or "inactive" resource.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valdario.nextlimit.core.designsystem.MetricLabel
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.PrimaryDriveButton
import com.valdario.nextlimit.core.designsystem.SecondaryDriveButton
import com.valdario.nextlimit.core.designsystem.SectionHeader
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorUiState
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel
import com.valdario.nextlimit.feature.settings.simulator.SimulationOverlayUiState
import com.valdario.nextlimit.feature.settings.simulator.SimulationPlaybackSpeed
import com.valdario.nextlimit.feature.settings.simulator.SimulationScenarioId
import com.valdario.nextlimit.feature.settings.simulator.SimulationUpcomingChange
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The Double constant is used by formatCooldown, so dividing keeps the fraction (2_500 ms becomes
 * 2.5). The Long constant is used by toTimeLabel, where integer division drops the fraction (2_500
 * ms becomes 2 s).
 */
private const val MILLIS_PER_SECOND = 1_000.0
private const val MILLIS_PER_SECOND_LONG = 1_000L
private const val PERCENT_MULTIPLIER = 100.0
private const val SECONDS_PER_MINUTE = 60L
private const val TIME_SECONDS_WIDTH = 2
private const val TIME_PADDING_CHARACTER = '0'

/**
 * Connects the view model to the stateless screen. Most callbacks are method references;
 * play/pause is a lambda because it has to choose between two view-model calls.
 */
@Composable
fun DriveSimulatorRoute(
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val viewModel: DriveSimulatorViewModel = hiltViewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    DriveSimulatorScreen(
        uiState = uiState,
        onBackClick = onBackClick,
        onScenarioSelected = viewModel::selectScenario,
        onPlayPauseClick = {
            if (uiState.isPlaying) {
                viewModel.pause()
            } else {
                viewModel.play()
            }
        },
        onRestartClick = viewModel::restart,
        onPlaybackSpeedSelected = viewModel::setPlaybackSpeed,
        onScrub = viewModel::scrubTo,
        modifier = modifier
    )
}

/**
 * Renders only from uiState and holds no view-model reference, so every interaction leaves this
 * composable through one of the callback parameters.
 */
@Composable
fun DriveSimulatorScreen(
    uiState: DriveSimulatorUiState,
    onBackClick: () -> Unit,
    onScenarioSelected: (SimulationScenarioId) -> Unit,
    onPlayPauseClick: () -> Unit,
    onRestartClick: () -> Unit,
    onPlaybackSpeedSelected: (SimulationPlaybackSpeed) -> Unit,
    onScrub: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(
            start = NextLimitSpacing.space24,
            end = NextLimitSpacing.space24,
            bottom = NextLimitSpacing.space32
        ),
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space20)
    ) {
        // Each section is a separate lazy item so that spacedBy puts the same gap between
        // sections.
        item {
            SettingsScreenHeader(
                title = stringResource(R.string.drive_simulator_title),
                onBackClick = onBackClick
            )
        }

        item {
            PremiumCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.drive_simulator_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = NextLimitTypography.caption
                )
            }
        }

        item {
            ScenarioSelector(
                uiState = uiState,
                onScenarioSelected = onScenarioSelected
            )
        }

        item {
            PlaybackControls(
                isPlaying = uiState.isPlaying,
                playbackSpeed = uiState.playbackSpeed,
                onPlayPauseClick = onPlayPauseClick,
                onRestartClick = onRestartClick,
                onPlaybackSpeedSelected = onPlaybackSpeedSelected
            )
        }

        item {
            TimelineControl(
                elapsedMs = uiState.elapsedMs,
                durationMs = uiState.durationMs,
                onScrub = onScrub
            )
        }

        item {
            DecisionOverlay(overlay = uiState.overlay)
        }
    }
}

@Composable
private fun ScenarioSelector(
    uiState: DriveSimulatorUiState,
    onScenarioSelected: (SimulationScenarioId) -> Unit
) {
    // This is null when no scenario in the list matches the selected id, including when the list
    // is empty. The button then shows the "choose scenario" text instead of a title.
    val selectedScenario = uiState.scenarios.firstOrNull { it.id == uiState.selectedScenarioId }
    // rememberSaveable keeps the menu's open or closed state across configuration changes and
    // process recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader(title = stringResource(R.string.drive_simulator_scenario))
        // The Box gives the DropdownMenu an anchor, so the menu opens at the button's position.
        Box(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = NextLimitDimensions.buttonHeight),
                shape = MaterialTheme.shapes.medium
            ) {
                Text(
                    text = selectedScenario?.title
                        ?: stringResource(R.string.drive_simulator_choose_scenario),
                    modifier = Modifier.fillMaxWidth(),
                    style = NextLimitTypography.status,
                    textAlign = TextAlign.Start
                )
            }

            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Lists every scenario, including the one already selected. Picking the current
                // scenario still calls onScenarioSelected.
                uiState.scenarios.forEach { scenario ->
                    DropdownMenuItem(
                        text = { Text(text = scenario.title) },
                        onClick = {
                            expanded = false
                            onScenarioSelected(scenario.id)
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun PlaybackControls(
    isPlaying: Boolean,
    playbackSpeed: SimulationPlaybackSpeed,
    onPlayPauseClick: () -> Unit,
    onRestartClick: () -> Unit,
    onPlaybackSpeedSelected: (SimulationPlaybackSpeed) -> Unit
) {
    // The button label comes only from isPlaying. Whether to pause or play is decided by the
    // caller's onPlayPauseClick.
    PremiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space16),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12)
            ) {
                PrimaryDriveButton(
                    text = stringResource(
                        if (isPlaying) {
                            R.string.drive_simulator_pause
                        } else {
                            R.string.drive_simulator_play
                        }
                    ),
                    onClick = onPlayPauseClick,
                    modifier = Modifier.weight(1f)
                )
                SecondaryDriveButton(
                    text = stringResource(R.string.drive_simulator_restart),
                    onClick = onRestartClick,
                    modifier = Modifier.weight(1f)
                )
            }

            Text(
                text = stringResource(R.string.drive_simulator_playback_speed),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.caption
            )

            // The chip row scrolls horizontally, so all speeds stay reachable on narrow screens
            // instead of being clipped.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8)
            ) {
                // Creates one chip per enum entry, in declaration order. A chip is shown as
                // selected when it equals the current speed, and its label is speed.multiplier
                // formatted through the multiplier string resource.
                SimulationPlaybackSpeed.entries.forEach { speed ->
                    FilterChip(
                        selected = speed == playbackSpeed,
                        onClick = { onPlaybackSpeedSelected(speed) },
                        label = {
                            Text(
                                text = stringResource(
                                    R.string.drive_simulator_playback_multiplier,
                                    speed.multiplier
                                )
                            )
                        },
                        modifier = Modifier.heightIn(min = NextLimitDimensions.minimumTouchTarget)
                    )
                }
            }
        }
    }
}

@Composable
private fun TimelineControl(
    elapsedMs: Long,
    durationMs: Long,
    onScrub: (Long) -> Unit
) {
    // Example: elapsed 30_000 ms over a duration of 120_000 ms gives 0.25. An elapsed time past
    // the duration is clamped to 1. A duration of zero or less skips the division and pins the
    // slider at 0.
    val sliderValue = if (durationMs > 0L) {
        (elapsedMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    val timelineDescription = stringResource(R.string.drive_simulator_timeline)
    // Both times go through toTimeLabel, so 75_500 ms elapsed of 120_000 ms is passed as "1:15"
    // and "2:00".
    val timelineStateDescription = stringResource(
        R.string.drive_simulator_timeline_value,
        elapsedMs.toTimeLabel(),
        durationMs.toTimeLabel()
    )

    PremiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = timelineDescription,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = NextLimitTypography.status
                )
                Text(
                    text = timelineStateDescription,
                    color = MaterialTheme.colorScheme.primary,
                    style = NextLimitTypography.caption
                )
            }
            // Scrubbing changes only the thumb through onScrub. The displayed value stays tied to
            // elapsedMs from state, so the thumb moves only after the view model reports a new
            // position.
            Slider(
                value = sliderValue,
                // The slider works on a 0..1 fraction of the scenario duration.
                onValueChange = { nextValue ->
                    onScrub((nextValue.toDouble() * durationMs).roundToLong())
                },
                enabled = durationMs > 0L,
                valueRange = 0f..1f,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = false) {
                        contentDescription = timelineDescription
                        stateDescription = timelineStateDescription
                    }
            )
        }
    }
}

@Composable
private fun DecisionOverlay(overlay: SimulationOverlayUiState) {
    Column(
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12),
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader(title = stringResource(R.string.drive_simulator_overlay))
        PremiumCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12),
                horizontalAlignment = Alignment.Start
            ) {
                MetricSummary(overlay = overlay)
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_upcoming_limits),
                    value = overlay.upcomingChanges.formatUpcomingChanges()
                )
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_candidate),
                    value = formatCandidate(
                        targetLimitKph = overlay.candidateLimitKph,
                        distanceMeters = overlay.candidateDistanceMeters
                    )
                )
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_trigger_distance),
                    value = overlay.triggerDistanceMeters.formatDistanceOrUnknown()
                )
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_decision),
                    value = overlay.lastDecision?.kind?.name
                        ?: stringResource(R.string.drive_simulator_unknown),
                    emphasized = true
                )
                // The detail row appears only when a last decision exists and its reason has
                // non-whitespace text. It repeats the kind next to the reason.
                overlay.lastDecision?.let { decision ->
                    decision.reason.takeIf { it.isNotBlank() }?.let { reason ->
                        OverlayRow(
                            label = stringResource(R.string.drive_simulator_decision_detail),
                            value = stringResource(
                                R.string.drive_simulator_decision_detail_value,
                                decision.kind.name,
                                reason
                            )
                        )
                    }
                }
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_last_spoken),
                    value = overlay.lastSpokenAnnouncement
                        ?: stringResource(R.string.drive_simulator_none)
                )
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_cooldown),
                    value = overlay.cooldownRemainingMs.formatCooldown()
                )
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_provider_confidence),
                    value = overlay.providerConfidence.formatConfidence()
                )
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_location_quality),
                    value = overlay.locationQuality.name
                )
                OverlayRow(
                    label = stringResource(R.string.drive_simulator_provider_health),
                    value = overlay.providerHealth.name
                )
            }
        }
    }
}

@Composable
private fun MetricSummary(overlay: SimulationOverlayUiState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space24)
    ) {
        MetricLabel(
            value = stringResource(
                R.string.drive_simulator_speed_value,
                overlay.simulatedSpeedKph.roundToInt()
            ),
            label = stringResource(R.string.drive_simulator_simulated_speed),
            modifier = Modifier.weight(1f)
        )
        MetricLabel(
            value = overlay.currentLimitKph.formatSpeedLimitOrUnknown(),
            label = stringResource(R.string.drive_simulator_current_limit),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun OverlayRow(
    label: String,
    value: String,
    emphasized: Boolean = false
) {
    // The label and value each take half the width, with the value right-aligned. emphasized only
    // changes the value's color to primary.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12)
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = NextLimitTypography.caption
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = if (emphasized) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            style = NextLimitTypography.status,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun List<SimulationUpcomingChange>.formatUpcomingChanges(): String {
    if (isEmpty()) return stringResource(R.string.drive_simulator_none)
    return map { change ->
        formatCandidate(
            targetLimitKph = change.targetLimitKph,
            distanceMeters = change.distanceMeters
        )
    }.joinToString(
        separator = stringResource(R.string.drive_simulator_changes_separator)
    )
}

@Composable
private fun formatCandidate(
    targetLimitKph: Int?,
    distanceMeters: Double?
): String {
    if (targetLimitKph == null && distanceMeters == null) {
        return stringResource(R.string.drive_simulator_none)
    }
    return stringResource(
        R.string.drive_simulator_change_value,
        targetLimitKph?.toString() ?: stringResource(R.string.drive_simulator_unknown),
        distanceMeters?.let {
            stringResource(R.string.drive_simulator_distance_value, it.roundToInt())
        } ?: stringResource(R.string.drive_simulator_unknown)
    )
}

@Composable
private fun Double?.formatDistanceOrUnknown(): String {
    return this?.let {
        stringResource(R.string.drive_simulator_distance_value, it.roundToInt())
    } ?: stringResource(R.string.drive_simulator_unknown)
}

@Composable
private fun Int?.formatSpeedLimitOrUnknown(): String {
    return this?.let {
        stringResource(R.string.drive_simulator_speed_value, it)
    } ?: stringResource(R.string.drive_simulator_unknown)
}

@Composable
private fun Double?.formatConfidence(): String {
    return this?.let {
        stringResource(
            R.string.drive_simulator_confidence_value,
            (it.coerceIn(0.0, 1.0) * PERCENT_MULTIPLIER).roundToInt()
        )
    } ?: stringResource(R.string.drive_simulator_unknown)
}

@Composable
private fun Long.formatCooldown(): String {
    if (this <= 0L) return stringResource(R.string.drive_simulator_inactive)
    return stringResource(
        R.string.drive_simulator_cooldown_value,
        this / MILLIS_PER_SECOND
    )
}

/**
 * This is not composable, so it can build arguments for stringResource. Negative input is clamped
 * to 0. For example, 125_900 ms becomes 125 s, which is shown as "2:05". Minutes are not wrapped
 * into hours, so 3_600_000 ms is shown as "60:00".
 */
private fun Long.toTimeLabel(): String {
    val totalSeconds = coerceAtLeast(0L) / MILLIS_PER_SECOND_LONG
    val minutes = totalSeconds / SECONDS_PER_MINUTE
    val seconds = totalSeconds % SECONDS_PER_MINUTE
    return "$minutes:${seconds.toString().padStart(TIME_SECONDS_WIDTH, TIME_PADDING_CHARACTER)}"
}
