package com.valdario.nextlimit.feature.driving

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valdario.nextlimit.core.designsystem.DriveStatusIndicator
import com.valdario.nextlimit.core.designsystem.DriveStatusIndicatorState
import com.valdario.nextlimit.core.designsystem.NextLimitColors
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PrimaryDriveButton
import com.valdario.nextlimit.core.designsystem.SpeedLimitSign
import com.valdario.nextlimit.core.designsystem.SpeedLimitSignState
import com.valdario.nextlimit.core.designsystem.UpcomingSpeedLimitCard
import com.valdario.nextlimit.core.model.CommunityReportType
import com.valdario.nextlimit.core.model.DecelerationAdvice
import kotlin.math.roundToInt

/**
 * Driving destination: keeps the screen on when the preference asks for it, and returns to the
 * dashboard on back. Stopping also leaves the screen.
 */
@Composable
fun DrivingRoute(
    onStopSession: () -> Unit,
    onBackToDashboard: () -> Unit,
    onExitToDashboard: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DrivingViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val view = LocalView.current
    DisposableEffect(view, uiState.keepDrivingScreenOn) {
        val previousKeepScreenOn = view.keepScreenOn
        if (uiState.keepDrivingScreenOn) view.keepScreenOn = true
        KeepScreenOnDisposableEffect(view, previousKeepScreenOn)
    }
    BackHandler(onBack = onBackToDashboard)
    DrivingScreen(
        uiState = uiState,
        onStopSession = {
            onStopSession()
            onExitToDashboard()
        },
        onBackToDashboard = onBackToDashboard,
        onReport = viewModel::submitReport,
        modifier = modifier,
    )
}

/**
 * Stateless driving screen. The report button and dialog exist only while
 * [DrivingUiState.allowsSecondaryInteractions] holds, so a moving driver never sees them.
 */
@Composable
fun DrivingScreen(
    uiState: DrivingUiState,
    onStopSession: () -> Unit,
    onBackToDashboard: () -> Unit,
    onReport: (CommunityReportType) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    var reportDialogVisible by remember { mutableStateOf(false) }
    val status = drivingStatusPresentation(uiState)
    Surface(
        modifier = modifier.fillMaxSize(),
        // Extra dim swaps the theme background for the darker fixed colour.
        color = if (uiState.extraDimEnabled) NextLimitColors.ExtraDim else MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(NextLimitSpacing.space24),
            verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space16),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DriveStatusIndicator(state = status.indicatorState, label = stringResource(status.labelRes))
                OutlinedButton(onClick = onBackToDashboard) { Text(stringResource(R.string.driving_dashboard)) }
            }
            if (uiState.showCurrentRoad) {
                Text(
                    text = uiState.roadName ?: stringResource(R.string.driving_unknown_road),
                    style = NextLimitTypography.roadName,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
            CurrentLimit(uiState)
            uiState.decelerationAdvice.text()?.let { advice ->
                Text(text = advice, style = NextLimitTypography.status, color = NextLimitColors.Warning)
            }
            UpcomingLimit(uiState)
            uiState.upcomingSpeedLimits.forEach { change ->
                Row(horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8)) {
                    Text(stringResource(R.string.driving_then), style = NextLimitTypography.caption)
                    Text(
                        text = upcomingSummary(change.limitKph, change.distanceMeters),
                        style = NextLimitTypography.body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            uiState.upcomingRoadWork?.let { roadWork ->
                val distance = distanceText(roadWork.distanceMeters)
                Text(
                    text = roadWork.temporarySpeedLimitKph
                        ?.let { stringResource(R.string.driving_road_work_with_limit, distance, it) }
                        ?: stringResource(R.string.driving_road_work, distance),
                    style = NextLimitTypography.status,
                    color = NextLimitColors.Warning,
                )
                roadWork.description?.let { Text(it, style = NextLimitTypography.caption) }
            }
            uiState.upcomingSafetyZoneDistanceMeters?.let { distance ->
                Text(
                    text = stringResource(R.string.driving_safety_zone, distanceText(distance)),
                    style = NextLimitTypography.status,
                    color = NextLimitColors.Warning,
                )
            }
            AnimatedVisibility(visible = uiState.lastAnnouncement != null) {
                Text(
                    stringResource(R.string.driving_announcement_completed),
                    modifier = Modifier.padding(top = NextLimitSpacing.space8),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = NextLimitTypography.caption,
                )
            }
            when (uiState.communityReportStatus) {
                CommunityReportUiStatus.SUBMITTED -> Text(stringResource(R.string.driving_report_saved), style = NextLimitTypography.caption)
                CommunityReportUiStatus.ERROR -> Text(stringResource(R.string.driving_report_error), style = NextLimitTypography.caption, color = NextLimitColors.Danger)
                CommunityReportUiStatus.IDLE, CommunityReportUiStatus.SUBMITTING -> Unit
            }
            if (uiState.allowsSecondaryInteractions) {
                OutlinedButton(
                    onClick = { reportDialogVisible = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = uiState.communityReportStatus != CommunityReportUiStatus.SUBMITTING,
                ) { Text(stringResource(R.string.driving_report)) }
            }
            PrimaryDriveButton(
                text = stringResource(R.string.driving_stop),
                onClick = onStopSession,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // The dialog closes by itself once the vehicle moves above the secondary-interaction speed.
    if (reportDialogVisible && uiState.allowsSecondaryInteractions) {
        ReportDialog(
            onReport = { type ->
                reportDialogVisible = false
                onReport(type)
            },
            onDismiss = { reportDialogVisible = false },
        )
    }
}

@Composable
private fun CurrentLimit(uiState: DrivingUiState) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
    ) {
        SpeedLimitSign(
            limitKph = uiState.currentLimitKph,
            size = NextLimitDimensions.speedSignLarge,
            state = if (uiState.currentLimitKph == null) SpeedLimitSignState.UNKNOWN else SpeedLimitSignState.CURRENT,
        )
        Text(
            text = stringResource(
                when {
                    uiState.currentLimitKph == null -> R.string.driving_limit_unavailable
                    uiState.currentLimitIsLastKnown -> R.string.driving_last_known_limit
                    else -> R.string.driving_current_limit
                },
            ),
            style = NextLimitTypography.status,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A limit from rules or defaults rather than explicit tagging is marked as estimated.
        if (uiState.currentLimitKph != null && uiState.directionalSourceSelected) {
            Text(stringResource(R.string.driving_estimated), style = NextLimitTypography.caption)
        }
    }
}

@Composable
private fun UpcomingLimit(uiState: DrivingUiState) {
    val limit = uiState.nextLimitKph
    val distance = uiState.nextLimitDistanceMeters?.let { distanceText(it) }
    val road = uiState.roadName?.takeIf { uiState.showCurrentRoad }
    val summary = limit?.let { uiState.nextLimitDistanceMeters?.let { meters -> upcomingSummary(limit, meters) } }
    val description = when {
        limit == null -> stringResource(R.string.driving_upcoming_unavailable_accessibility)
        summary == null -> stringResource(R.string.driving_upcoming_limit_accessibility, limit)
        road == null -> stringResource(R.string.driving_upcoming_accessibility, summary)
        else -> stringResource(R.string.driving_upcoming_with_road_accessibility, summary, road)
    }
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space4),
    ) {
        UpcomingSpeedLimitCard(
            limitKph = limit,
            title = stringResource(R.string.driving_next),
            distanceText = distance
                ?: limit?.let { stringResource(R.string.driving_upcoming_limit_only, it) }
                ?: stringResource(R.string.driving_limit_unavailable),
            modifier = Modifier.fillMaxWidth(),
        )
        uiState.nextLimitEstimatedSeconds?.takeIf { limit != null }?.let { seconds ->
            Text(
                text = stringResource(R.string.driving_estimated_seconds, seconds),
                style = NextLimitTypography.status,
                color = when (upcomingEmphasis(uiState.nextLimitDistanceMeters)) {
                    UpcomingEmphasis.HIGH -> NextLimitColors.Warning
                    UpcomingEmphasis.NORMAL -> MaterialTheme.colorScheme.onSurface
                    UpcomingEmphasis.LOW -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
        if (uiState.upcomingSpeedLimits.isNotEmpty()) {
            Text(stringResource(R.string.driving_following_limit), style = NextLimitTypography.caption)
        }
    }
}

@Composable
private fun ReportDialog(
    onReport: (CommunityReportType) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.driving_report_cancel)) } },
        title = { Text(stringResource(R.string.driving_report)) },
        text = {
            Column {
                TextButton(onClick = { onReport(CommunityReportType.INCORRECT_SPEED_LIMIT) }) {
                    Text(stringResource(R.string.driving_report_incorrect_limit))
                }
                TextButton(onClick = { onReport(CommunityReportType.ROAD_WORKS) }) {
                    Text(stringResource(R.string.driving_report_road_works))
                }
                TextButton(onClick = { onReport(CommunityReportType.OTHER) }) {
                    Text(stringResource(R.string.driving_report_other))
                }
            }
        },
    )
}

/**
 * Metres below one kilometre, else kilometres with one decimal.
 */
@Composable
private fun distanceText(distanceMeters: Int): String =
    if (distanceMeters < METERS_PER_KILOMETER) {
        stringResource(R.string.driving_distance_meters, distanceMeters)
    } else {
        stringResource(R.string.driving_distance_kilometers, distanceMeters / METERS_PER_KILOMETER.toDouble())
    }

/**
 * A limit with its distance, in metres below one kilometre, else in kilometres.
 */
@Composable
private fun upcomingSummary(limitKph: Int, distanceMeters: Int): String =
    if (distanceMeters < METERS_PER_KILOMETER) {
        stringResource(R.string.driving_upcoming_summary_meters, limitKph, distanceMeters)
    } else {
        stringResource(R.string.driving_upcoming_summary_kilometers, limitKph, distanceMeters / METERS_PER_KILOMETER.toDouble())
    }

/**
 * Null when the advice has nothing for the driver to do.
 */
@Composable
private fun DecelerationAdvice.text(): String? = when (this) {
    DecelerationAdvice.ReleaseNow -> stringResource(R.string.driving_release_now)
    is DecelerationAdvice.ReleaseIn -> stringResource(R.string.driving_release_in, distanceMeters.roundToInt())
    DecelerationAdvice.InsufficientDistance -> stringResource(R.string.driving_reduction_close)
    DecelerationAdvice.NotNeeded, DecelerationAdvice.Unknown -> null
}

private val DrivingStatusPresentation.labelRes: Int
    get() = when (this) {
        DrivingStatusPresentation.INACTIVE -> R.string.driving_inactive
        DrivingStatusPresentation.SEARCHING_ROUTE -> R.string.driving_searching_route
        DrivingStatusPresentation.ACTIVE -> R.string.driving_active
        DrivingStatusPresentation.GPS_WEAK -> R.string.driving_gps_weak
        DrivingStatusPresentation.MAP_UNAVAILABLE -> R.string.driving_map_unavailable
        DrivingStatusPresentation.DEGRADED -> R.string.driving_degraded
        DrivingStatusPresentation.STOPPING -> R.string.driving_stopping
        DrivingStatusPresentation.ERROR -> R.string.driving_error
    }

private val DrivingStatusPresentation.indicatorState: DriveStatusIndicatorState
    get() = when (this) {
        DrivingStatusPresentation.INACTIVE -> DriveStatusIndicatorState.IDLE
        DrivingStatusPresentation.SEARCHING_ROUTE -> DriveStatusIndicatorState.STARTING
        DrivingStatusPresentation.ACTIVE -> DriveStatusIndicatorState.ACTIVE
        DrivingStatusPresentation.GPS_WEAK,
        DrivingStatusPresentation.MAP_UNAVAILABLE,
        DrivingStatusPresentation.DEGRADED -> DriveStatusIndicatorState.DEGRADED
        DrivingStatusPresentation.STOPPING -> DriveStatusIndicatorState.STOPPING
        DrivingStatusPresentation.ERROR -> DriveStatusIndicatorState.ERROR
    }

private const val METERS_PER_KILOMETER = 1_000
