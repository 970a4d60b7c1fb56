/*
 * Turns start and stop requests into explicit intents for DrivingForegroundService. startSession
 * checks the current session state and the precise-location permission before asking for a
 * foreground start, and reports the outcome as a DrivingSessionStartResult. stopSession sends the
 * stop action through a plain startService. Platform refusals are caught and written to the
 * terminal store, so neither call throws them to the caller.
 */
package com.valdario.nextlimit.service.driving

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.PermissionManager
import com.valdario.nextlimit.core.model.DomainError
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Entry point for the phone and the car: both only ask the foreground service to start or stop,
 * and the service runs the session. Refusals are recorded so the phone UI shows them too.
 */
@Singleton
class DrivingSessionController @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val permissionManager: PermissionManager,
    private val driveSessionRepository: DriveSessionRepository,
    private val terminalStore: DrivingSessionTerminalStore,
) {
    /**
     * The checks run in a fixed order. A session that is already running is reported before the
     * permission is checked, so it never records PermissionDenied, and ALREADY_RUNNING is returned
     * without recording anything.
     */
    fun startSession(): DrivingSessionStartResult {
        if (driveSessionRepository.sessionState.value.isRunning()) {
            return DrivingSessionStartResult.ALREADY_RUNNING
        }
        if (!permissionManager.hasPreciseLocationPermission()) {
            terminalStore.record(DomainError.PermissionDenied)
            return DrivingSessionStartResult.PRECISE_LOCATION_REQUIRED
        }
        return try {
            // REQUESTED only means the platform accepted the intent. The session itself runs once
            // the service handles ACTION_START.
            ContextCompat.startForegroundService(context, serviceIntent(ACTION_START))
            DrivingSessionStartResult.REQUESTED
        } catch (_: IllegalStateException) {
            // ForegroundServiceStartNotAllowedException is an IllegalStateException.
            terminalStore.record(DomainError.Unexpected(FOREGROUND_START_CONTEXT))
            DrivingSessionStartResult.NOT_ALLOWED
        } catch (_: SecurityException) {
            terminalStore.record(DomainError.Unexpected(FOREGROUND_START_CONTEXT))
            DrivingSessionStartResult.NOT_ALLOWED
        }
    }

    /**
     * Has no state or permission check: the stop intent is sent even when no session runs. A
     * refusal is only recorded and never returned.
     */
    fun stopSession() {
        try {
            context.startService(serviceIntent(ACTION_STOP))
        } catch (_: IllegalStateException) {
            terminalStore.record(DomainError.Unexpected(SERVICE_STOP_CONTEXT))
        } catch (_: SecurityException) {
            terminalStore.record(DomainError.Unexpected(SERVICE_STOP_CONTEXT))
        }
    }

    /**
     * The intent names the service class explicitly, so only DrivingForegroundService receives it,
     * and its action picks start or stop.
     */
    private fun serviceIntent(action: String): Intent =
        Intent(context, DrivingForegroundService::class.java).setAction(action)

    private companion object {
        /** Equal to the actions DrivingForegroundService.onStartCommand handles. */
        const val ACTION_START = "com.valdario.nextlimit.service.driving.action.START"
        const val ACTION_STOP = "com.valdario.nextlimit.service.driving.action.STOP"
        // Stored with DomainError.Unexpected, so a failed start and a failed stop can be told
        // apart in the recorded error.
        const val FOREGROUND_START_CONTEXT = "foreground_service_start"
        const val SERVICE_STOP_CONTEXT = "driving_service_stop"
    }
}
