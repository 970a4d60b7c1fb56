package com.valdario.nextlimit.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valdario.nextlimit.core.designsystem.ConnectionIndicatorState
import com.valdario.nextlimit.core.designsystem.ConnectionStatusRow
import com.valdario.nextlimit.core.designsystem.DriveStatusIndicator
import com.valdario.nextlimit.core.designsystem.DriveStatusIndicatorState
import com.valdario.nextlimit.core.designsystem.NextLimitColors
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.PrimaryDriveButton
import com.valdario.nextlimit.core.designsystem.SecondaryDriveButton
import com.valdario.nextlimit.core.designsystem.SpeedLimitSign
import com.valdario.nextlimit.core.designsystem.SpeedLimitSignState
import com.valdario.nextlimit.core.designsystem.UpcomingSpeedLimitCard
import com.valdario.nextlimit.core.model.CarConnectionState
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.ProviderFailureReason

/**
 * Dashboard destination. The permission is read again on every resume, so a grant made in the
 * system settings shows at once; start goes through [DashboardViewModel.canStartSession].
 */
@Composable
fun DashboardRoute(
    actions: DashboardActions,
    notificationPermissionDenied: Boolean,
    onOpenNotificationSettings: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DashboardViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    LifecycleResumeEffect(viewModel) {
        viewModel.refreshLocationPermission()
        onPauseOrDispose {}
    }
    DashboardScreen(
        uiState = uiState,
        // A refused start leaves the precise-location message on screen, since canStartSession
        // refreshes the permission it checks.
        actions = actions.copy(
            onStartSession = {
                if (viewModel.canStartSession()) actions.onStartSession()
            },
        ),
        notificationPermissionDenied = notificationPermissionDenied,
        onOpenNotificationSettings = onOpenNotificationSettings,
        modifier = modifier,
    )
}

@Composable
fun DashboardScreen(
    uiState: DashboardUiState,
    actions: DashboardActions,
    notificationPermissionDenied: Boolean,
    onOpenNotificationSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxSize(),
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
                Text(
                    text = stringResource(R.string.dashboard_product_name),
                    style = NextLimitTypography.roadName,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                DriveStatusIndicator(
                    state = uiState.sessionState.indicatorState,
                    label = stringResource(uiState.sessionState.labelRes),
                )
            }
            if (uiState.carConnectionState == CarConnectionState.CONNECTED) {
                ConnectionStatusRow(
                    label = stringResource(R.string.dashboard_android_auto_connected),
                    statusLabel = stringResource(R.string.dashboard_active),
                    state = ConnectionIndicatorState.CONNECTED,
                )
            }
            PremiumCard(modifier = Modifier.fillMaxWidth()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space20),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SpeedLimitSign(
                        limitKph = uiState.currentLimitKph,
                        size = NextLimitDimensions.speedSignMedium,
                        state = if (uiState.currentLimitKph == null) SpeedLimitSignState.UNKNOWN else SpeedLimitSignState.CURRENT,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space4)) {
                        Text(
                            text = stringResource(
                                if (uiState.currentLimitKph == null) R.string.dashboard_limit_unavailable else R.string.dashboard_current_limit,
                            ),
                            style = NextLimitTypography.caption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (uiState.showCurrentRoad) {
                            Text(
                                text = uiState.roadName ?: stringResource(R.string.dashboard_road_unknown),
                                style = NextLimitTypography.body,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            }
            UpcomingSpeedLimitCard(
                limitKph = uiState.upcomingLimitKph,
                title = stringResource(R.string.dashboard_next_limit),
                distanceText = uiState.upcomingDistanceMeters
                    ?.let { stringResource(R.string.dashboard_distance, it) }
                    ?: stringResource(R.string.dashboard_distance_unknown),
                modifier = Modifier.fillMaxWidth(),
            )
            PremiumCard(modifier = Modifier.fillMaxWidth()) {
                SystemStatusRow(R.string.dashboard_status_position, uiState.positionStatus)
                SystemStatusRow(R.string.dashboard_status_map, uiState.mapStatus)
                SystemStatusRow(R.string.dashboard_status_audio, uiState.audioStatus)
            }
            uiState.lastError?.let { error ->
                PremiumCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = stringResource(R.string.dashboard_last_session_error, stringResource(error.messageRes)),
                        style = NextLimitTypography.body,
                        color = NextLimitColors.Danger,
                    )
                }
            }
            if (!uiState.hasPreciseLocationPermission) {
                Text(
                    text = stringResource(R.string.dashboard_precise_location_required),
                    style = NextLimitTypography.status,
                    color = NextLimitColors.Warning,
                )
            }
            if (notificationPermissionDenied) {
                Text(
                    text = stringResource(R.string.dashboard_notification_permission_required),
                    style = NextLimitTypography.status,
                    color = NextLimitColors.Warning,
                )
                SecondaryDriveButton(
                    text = stringResource(R.string.dashboard_open_notification_settings),
                    onClick = onOpenNotificationSettings,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            SessionButton(uiState.sessionState, actions)
            if (uiState.sessionState.hasActiveSession) {
                Text(
                    text = stringResource(R.string.dashboard_screen_off),
                    style = NextLimitTypography.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            SecondaryDriveButton(
                text = stringResource(R.string.dashboard_driving_mode),
                onClick = actions.onDrivingClick,
                modifier = Modifier.fillMaxWidth(),
            )
            SecondaryDriveButton(
                text = stringResource(R.string.dashboard_settings),
                onClick = actions.onSettingsClick,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Start while idle or failed, stop while a session starts or runs; disabled while stopping.
 */
@Composable
private fun SessionButton(sessionState: DriveSessionState, actions: DashboardActions) {
    when (sessionState) {
        DriveSessionState.IDLE, DriveSessionState.ERROR -> PrimaryDriveButton(
            text = stringResource(R.string.dashboard_start),
            onClick = actions.onStartSession,
            modifier = Modifier.fillMaxWidth(),
        )
        DriveSessionState.STARTING, DriveSessionState.ACTIVE, DriveSessionState.DEGRADED -> PrimaryDriveButton(
            text = stringResource(R.string.dashboard_stop),
            onClick = actions.onStopSession,
            modifier = Modifier.fillMaxWidth(),
        )
        DriveSessionState.STOPPING -> PrimaryDriveButton(
            text = stringResource(R.string.dashboard_stopping),
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
        )
    }
}

@Composable
private fun SystemStatusRow(labelRes: Int, status: DashboardSystemStatus) {
    ConnectionStatusRow(
        label = stringResource(labelRes),
        statusLabel = stringResource(
            when (status) {
                DashboardSystemStatus.READY -> R.string.dashboard_state_ready
                DashboardSystemStatus.INITIALIZING -> R.string.dashboard_state_initializing
                DashboardSystemStatus.WARNING -> R.string.dashboard_state_warning
                DashboardSystemStatus.ERROR -> R.string.dashboard_state_error
            },
        ),
        state = when (status) {
            DashboardSystemStatus.READY -> ConnectionIndicatorState.CONNECTED
            DashboardSystemStatus.INITIALIZING -> ConnectionIndicatorState.CONNECTING
            DashboardSystemStatus.WARNING -> ConnectionIndicatorState.DEGRADED
            DashboardSystemStatus.ERROR -> ConnectionIndicatorState.DISCONNECTED
        },
    )
}

private val DomainError.messageRes: Int
    get() = when (this) {
        DomainError.PermissionDenied -> R.string.dashboard_error_permission
        DomainError.LocationUnavailable -> R.string.dashboard_error_location
        is DomainError.ProviderUnavailable ->
            if (reason == ProviderFailureReason.NETWORK_UNAVAILABLE) R.string.dashboard_error_network else R.string.dashboard_error_map
        DomainError.SpeechUnavailable -> R.string.dashboard_error_speech
        DomainError.AudioFocusDenied -> R.string.dashboard_error_audio
        is DomainError.Unexpected -> R.string.dashboard_error_unexpected
    }

private val DriveSessionState.labelRes: Int
    get() = when (this) {
        DriveSessionState.IDLE -> R.string.dashboard_ready_to_drive
        DriveSessionState.STARTING -> R.string.dashboard_starting
        DriveSessionState.ACTIVE -> R.string.dashboard_session_active
        DriveSessionState.DEGRADED -> R.string.dashboard_session_degraded
        DriveSessionState.STOPPING -> R.string.dashboard_stopping
        DriveSessionState.ERROR -> R.string.dashboard_error
    }

private val DriveSessionState.indicatorState: DriveStatusIndicatorState
    get() = when (this) {
        DriveSessionState.IDLE -> DriveStatusIndicatorState.IDLE
        DriveSessionState.STARTING -> DriveStatusIndicatorState.STARTING
        DriveSessionState.ACTIVE -> DriveStatusIndicatorState.ACTIVE
        DriveSessionState.DEGRADED -> DriveStatusIndicatorState.DEGRADED
        DriveSessionState.STOPPING -> DriveStatusIndicatorState.STOPPING
        DriveSessionState.ERROR -> DriveStatusIndicatorState.ERROR
    }
