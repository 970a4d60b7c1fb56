package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState

/**
 * Outcomes of a session operation; only Failed carries an error, and the state-carrying variants
 * return the session as it stands.
 */
internal sealed interface DrivingSessionOperationResult {
    data class Started(val state: DriveSessionState) : DrivingSessionOperationResult

    data class Recovered(val state: DriveSessionState) : DrivingSessionOperationResult

    data class AlreadyRunning(val state: DriveSessionState) : DrivingSessionOperationResult

    data object AlreadyStopped : DrivingSessionOperationResult

    data object NothingToRecover : DrivingSessionOperationResult

    data object Stopped : DrivingSessionOperationResult

    data class Failed(val error: DomainError) : DrivingSessionOperationResult
}
