/*
 * Builds the diagnostics settings page: a list of subsystem statuses, an optional list of detail
 * values, a JSON export button and two navigation rows. DiagnosticsRoute collects
 * DiagnosticsViewModel state and registers a document-creation launcher, then hands plain values
 * and callbacks to the stateless DiagnosticsScreen. When the user taps export, the system picker
 * opens with a suggested file name. A chosen URI is passed as a string to
 * viewModel.exportDiagnostic, and the resulting exportStatus comes back through uiState to disable
 * the button and show a caption. Private label overloads turn each enum into a string resource,
 * and indicatorState turns a status into an indicator state.
 */
package com.valdario.nextlimit.feature.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valdario.nextlimit.core.designsystem.ConnectionIndicatorState
import com.valdario.nextlimit.core.designsystem.ConnectionStatusRow
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.SettingsRow

/**
 * Only a suggested name shown in the system picker; the user can rename it, so the export depends
 * only on the URI the picker returns.
 */
private const val DIAGNOSTIC_EXPORT_FILE_NAME = "nextlimit-diagnostic.json"

/**
 * Stateful entry point that owns the view model and the activity-result launcher, keeping
 * DiagnosticsScreen free of both so it can be rendered from any DiagnosticsUiState.
 */
@Composable
fun DiagnosticsRoute(
    onBackClick: () -> Unit,
    onDriveSimulatorClick: () -> Unit = {},
    onGpsReplayClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: DiagnosticsViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made while the
    // screen is in the background are picked up when it resumes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The launcher is registered on every composition without any condition, as the
    // activity-result API requires; it is only launched later, from the export click.
    val exportDocument = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
        onResult = { uri: Uri? ->
            // A null uri means the user cancelled the document picker
            if (uri != null) {
                // The view model gets the URI in string form rather than as a Uri object.
                viewModel.exportDiagnostic(uri.toString())
            }
        }
    )

    // The launch call is wrapped in a lambda so the stateless screen only sees a plain callback
    // and never handles the launcher or the file name.
    DiagnosticsScreen(
        uiState = uiState,
        onBackClick = onBackClick,
        onDriveSimulatorClick = onDriveSimulatorClick,
        onGpsReplayClick = onGpsReplayClick,
        onExportClick = { exportDocument.launch(DIAGNOSTIC_EXPORT_FILE_NAME) },
        modifier = modifier
    )
}

/**
 * Stateless: everything shown comes from uiState, and every interaction goes out through a
 * callback. The defaults are no-ops, so a caller that leaves out a callback gets a row or button
 * that does nothing.
 */
@Composable
fun DiagnosticsScreen(
    uiState: DiagnosticsUiState,
    onBackClick: () -> Unit,
    onDriveSimulatorClick: () -> Unit = {},
    onGpsReplayClick: () -> Unit = {},
    onExportClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Modifier order matters here: background comes before the insets padding so it fills behind
    // the system bars. Insets padding comes before verticalScroll so the scrolling area stays
    // inside the safe region. The horizontal padding comes last, so it applies to the scrolled
    // content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = NextLimitSpacing.space24),
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space20)
    ) {
        SettingsScreenHeader(
            title = stringResource(R.string.diagnostics_title),
            onBackClick = onBackClick
        )

        Text(
            text = stringResource(R.string.diagnostics_description),
            style = NextLimitTypography.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // This card is always drawn, even when uiState.items is empty, in which case it appears as
        // an empty card.
        PremiumCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space20)) {
                uiState.items.forEach { item ->
                    ConnectionStatusRow(
                        label = label(item.kind),
                        statusLabel = label(item.status),
                        state = indicatorState(item.status)
                    )
                }
            }
        }

        // The detail card is left out entirely when there are no details, rather than drawn empty
        // like the status card.
        if (uiState.details.isNotEmpty()) {
            PremiumCard(modifier = Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12)) {
                    // Each detail is shown as "localized label : value", and the value text is
                    // displayed exactly as the state provides it.
                    uiState.details.forEach { detail ->
                        Text(
                            text = "${label(detail.kind)} : ${detail.value}",
                            style = NextLimitTypography.caption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }

        PremiumCard(modifier = Modifier.fillMaxWidth()) {
            // Disabled only while EXPORTING, so a second picker cannot be opened during an export.
            // SUCCESS and ERROR both re-enable the button, which lets the user retry.
            OutlinedButton(
                onClick = onExportClick,
                enabled = uiState.exportStatus != DiagnosticExportStatus.EXPORTING,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The icon is decorative: the Text beside it already labels the button for
                // accessibility services.
                Icon(Icons.Rounded.Download, contentDescription = null)
                Text(stringResource(R.string.diagnostics_export_json))
            }
            // With IDLE the caption is hidden, so the IDLE string from label() is never shown in
            // this spot; any other status adds a line under the button.
            if (uiState.exportStatus != DiagnosticExportStatus.IDLE) {
                Text(
                    text = label(uiState.exportStatus),
                    style = NextLimitTypography.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Both rows only forward clicks to the route's callbacks, which default to no-ops unless
        // the caller of DiagnosticsRoute supplies them.
        PremiumCard(modifier = Modifier.fillMaxWidth()) {
            SettingsRow(
                title = stringResource(R.string.diagnostics_drive_simulator),
                modifier = Modifier.fillMaxWidth(),
                description = stringResource(R.string.diagnostics_drive_simulator_description),
                onClick = onDriveSimulatorClick
            )
            SettingsRow(
                title = stringResource(R.string.diagnostics_gps_replay),
                modifier = Modifier.fillMaxWidth(),
                description = stringResource(R.string.diagnostics_gps_replay_description),
                onClick = onGpsReplayClick
            )
        }
    }
}

/**
 * The when has no else branch, so adding a DiagnosticKind constant fails to compile until it is
 * given a string here; the same holds for the other label overloads.
 */
@Composable
private fun label(kind: DiagnosticKind): String = stringResource(
    when (kind) {
        DiagnosticKind.POSITION -> R.string.diagnostics_position
        DiagnosticKind.MAP_DATA -> R.string.diagnostics_map_data
        DiagnosticKind.AUDIO -> R.string.diagnostics_audio
        DiagnosticKind.NETWORK -> R.string.diagnostics_network
    }
)

/**
 * Kotlin picks among the label overloads by parameter type, so label(item.status) resolves here
 * while label(item.kind) resolves to the DiagnosticKind version.
 */
@Composable
private fun label(status: DiagnosticStatus): String = stringResource(
    when (status) {
        DiagnosticStatus.READY -> R.string.diagnostics_ready
        DiagnosticStatus.INITIALIZING -> R.string.diagnostics_initializing
        DiagnosticStatus.WARNING -> R.string.diagnostics_warning
        DiagnosticStatus.ERROR -> R.string.diagnostics_error
    }
)

/**
 * Maps every detail kind to its own caption label, and these labels are used only in the detail
 * card; for example GPS_SPEED gives the diagnostics_gps_speed string followed by " : " and the
 * value.
 */
@Composable
private fun label(kind: DiagnosticDetailKind): String = stringResource(
    when (kind) {
        DiagnosticDetailKind.GPS_POSITION -> R.string.diagnostics_gps_position
        DiagnosticDetailKind.GPS_BEARING -> R.string.diagnostics_gps_bearing
        DiagnosticDetailKind.GPS_SPEED -> R.string.diagnostics_gps_speed
        DiagnosticDetailKind.GPS_ACCURACY -> R.string.diagnostics_gps_accuracy
        DiagnosticDetailKind.MATCHED_SEGMENT -> R.string.diagnostics_matched_segment
        DiagnosticDetailKind.ROAD_NAME -> R.string.diagnostics_road_name
        DiagnosticDetailKind.OSM_WAY_ID -> R.string.diagnostics_osm_way_id
        DiagnosticDetailKind.TRAVEL_DIRECTION -> R.string.diagnostics_direction
        DiagnosticDetailKind.MATCHING_CONFIDENCE -> R.string.diagnostics_matching_confidence
        DiagnosticDetailKind.SPEED_LIMIT_SOURCE -> R.string.diagnostics_limit_source
        DiagnosticDetailKind.CURRENT_SPEED_LIMIT -> R.string.diagnostics_current_limit
        DiagnosticDetailKind.CURRENT_SPEED_LIMIT_CONFIDENCE -> R.string.diagnostics_limit_confidence
        DiagnosticDetailKind.NEXT_SPEED_LIMIT -> R.string.diagnostics_next_limit
        DiagnosticDetailKind.NEXT_DISTANCE -> R.string.diagnostics_next_distance
        DiagnosticDetailKind.UPCOMING_SPEED_LIMITS -> R.string.diagnostics_upcoming_limits
        DiagnosticDetailKind.CANDIDATE_SEGMENTS -> R.string.diagnostics_candidates
        DiagnosticDetailKind.ANALYZED_SEGMENTS -> R.string.diagnostics_analyzed_segments
        DiagnosticDetailKind.HORIZON_DISTANCE -> R.string.diagnostics_horizon_distance
        DiagnosticDetailKind.BRANCH_CONFIDENCE -> R.string.diagnostics_branch_confidence
        DiagnosticDetailKind.HORIZON_STATE -> R.string.diagnostics_horizon_state
        DiagnosticDetailKind.TEMPORARY_RESTRICTIONS -> R.string.diagnostics_temporary_restrictions
        DiagnosticDetailKind.ROAD_WORKS -> R.string.diagnostics_road_works
        DiagnosticDetailKind.COMMUNITY_DATA -> R.string.diagnostics_community_data
        DiagnosticDetailKind.DECELERATION_ADVICE -> R.string.diagnostics_deceleration_advice
        DiagnosticDetailKind.DATASET_REGION_VERSION -> R.string.diagnostics_dataset_region_version
        DiagnosticDetailKind.DYNAMIC_DATA_VERSION -> R.string.diagnostics_dynamic_data_version
        DiagnosticDetailKind.NETWORK_STATUS -> R.string.diagnostics_network_status
        DiagnosticDetailKind.LAST_SYNC -> R.string.diagnostics_last_sync
        DiagnosticDetailKind.GPS_REPLAY -> R.string.diagnostics_replay_state
    }
)

/**
 * Covers all four states, even though the screen only calls it for statuses other than IDLE.
 */
@Composable
private fun label(status: DiagnosticExportStatus): String = stringResource(
    when (status) {
        DiagnosticExportStatus.IDLE -> R.string.diagnostics_export_idle
        DiagnosticExportStatus.EXPORTING -> R.string.diagnostics_exporting
        DiagnosticExportStatus.SUCCESS -> R.string.diagnostics_export_success
        DiagnosticExportStatus.ERROR -> R.string.diagnostics_export_error
    }
)

/**
 * Kept non-composable because it is a pure mapping. For example, WARNING becomes DEGRADED, so a
 * warning gets the indicator's degraded look instead of the disconnected one used for ERROR.
 */
private fun indicatorState(status: DiagnosticStatus): ConnectionIndicatorState = when (status) {
    DiagnosticStatus.READY -> ConnectionIndicatorState.CONNECTED
    DiagnosticStatus.INITIALIZING -> ConnectionIndicatorState.CONNECTING
    DiagnosticStatus.WARNING -> ConnectionIndicatorState.DEGRADED
    DiagnosticStatus.ERROR -> ConnectionIndicatorState.DISCONNECTED
}
