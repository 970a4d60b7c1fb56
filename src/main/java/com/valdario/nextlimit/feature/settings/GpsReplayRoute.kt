/*
 * Renders the GPS replay settings screen, split into a stateful route and a stateless screen. The
 * route collects GpsReplayViewModel state, keeps the chosen playback speed locally and owns the
 * system document picker. The screen only draws the state it is given and reports clicks. A picked
 * file's URI string goes to importDocument, and Play hands the view model the currently selected
 * speed together with onStartSession. Which buttons are enabled depends on the replay status and
 * on whether any events are loaded.
 */
package com.valdario.nextlimit.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.model.GpsReplayPlaybackSpeed
import com.valdario.nextlimit.core.model.GpsReplayState
import com.valdario.nextlimit.core.model.GpsReplayStatus

/**
 * Statuses in which the Lancer button is enabled; PLAYING is left out, so the button is disabled
 * during playback, and so is any status not listed here.
 */
private val PLAYABLE_REPLAY_STATES = setOf(
    GpsReplayStatus.READY,
    GpsReplayStatus.PAUSED,
    GpsReplayStatus.COMPLETED,
)

/**
 * MIME filters for OpenDocument; the picker offers files matching any entry, and the generic JSON
 * and XML types keep files labelled that way selectable.
 */
private val TRACE_MIME_TYPES = arrayOf(
    "application/gpx+xml",
    "application/geo+json",
    "application/json",
    "text/xml",
    "application/xml",
)

@Composable
fun GpsReplayRoute(
    onBackClick: () -> Unit,
    onStartSession: () -> Unit,
    onStopSession: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: GpsReplayViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Held with remember rather than in the view model, so it goes back to X1 whenever this
    // composable leaves composition or the activity is recreated.
    var speed by remember { mutableStateOf(GpsReplayPlaybackSpeed.X1) }
    // The callback receives null when the user cancels the picker; in that case nothing is
    // imported. Otherwise the URI is passed on as a string.
    val documentPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri?.let { viewModel.importDocument(it.toString()) }
    }

    GpsReplayScreen(
        state = state,
        selectedSpeed = speed,
        onBackClick = onBackClick,
        onImportClick = { documentPicker.launch(TRACE_MIME_TYPES) },
        onSpeedSelected = { speed = it },
        onPlayClick = { viewModel.play(speed, onStartSession) },
        onPauseClick = viewModel::pause,
        onRestartClick = viewModel::restart,
        onStopSession = onStopSession,
        onUseLiveGps = viewModel::useLiveGps,
        modifier = modifier,
    )
}

@Composable
fun GpsReplayScreen(
    state: GpsReplayState,
    selectedSpeed: GpsReplayPlaybackSpeed,
    onBackClick: () -> Unit,
    onImportClick: () -> Unit,
    onSpeedSelected: (GpsReplayPlaybackSpeed) -> Unit,
    onPlayClick: () -> Unit,
    onPauseClick: () -> Unit,
    onRestartClick: () -> Unit,
    onStopSession: () -> Unit,
    onUseLiveGps: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(NextLimitSpacing.space24),
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space16),
    ) {
        item {
            SettingsScreenHeader(title = "Replay GPS", onBackClick = onBackClick)
            Text(
                text = "Importez une trace locale. Elle traverse le même pipeline que le GPS réel.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.body,
            )
        }
        item {
            PremiumCard(modifier = Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12)) {
                    Text(state.fileName ?: "Aucune trace", style = NextLimitTypography.status)
                    // Shows the lowercased enum name and the position, for example "paused ·
                    // 12/40".
                    Text(
                        "${state.status.name.lowercase()} · ${state.currentEventIndex}/${state.eventCount}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = NextLimitTypography.caption,
                    )
                    // The guard prevents a division by zero when no trace is loaded; with 12 of 40
                    // events the bar shows 0.3.
                    if (state.eventCount > 0) {
                        LinearProgressIndicator(
                            progress = { state.currentEventIndex.toFloat() / state.eventCount.toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // The error line appears only while the state carries a non-null message.
                    state.error?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                    OutlinedButton(onClick = onImportClick, modifier = Modifier.fillMaxWidth()) {
                        Text("Importer GPX / GeoJSON")
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8)) {
                // One chip for each speed entry, labelled × followed by its multiplier; a click
                // only updates the route's local speed.
                GpsReplayPlaybackSpeed.entries.forEach { speed ->
                    FilterChip(
                        selected = selectedSpeed == speed,
                        onClick = { onSpeedSelected(speed) },
                        label = { Text("×${speed.multiplier}") },
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8)) {
                Button(
                    onClick = onPlayClick,
                    enabled = state.status in PLAYABLE_REPLAY_STATES,
                ) { Text("Lancer") }
                // Pause is enabled only while the status is PLAYING.
                OutlinedButton(
                    onClick = onPauseClick,
                    enabled = state.status == GpsReplayStatus.PLAYING,
                ) { Text("Pause") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8)) {
                // Restart needs at least one loaded event. Stop is always enabled and calls
                // onStopSession directly, bypassing the view model.
                OutlinedButton(onClick = onRestartClick, enabled = state.eventCount > 0) {
                    Text("Recommencer")
                }
                OutlinedButton(onClick = onStopSession) { Text("Arrêter") }
            }
        }
        item {
            // Always enabled, and it calls the view model's useLiveGps whatever the replay status
            // is.
            OutlinedButton(onClick = onUseLiveGps, modifier = Modifier.fillMaxWidth()) {
                Text("Utiliser le GPS réel")
            }
        }
    }
}
