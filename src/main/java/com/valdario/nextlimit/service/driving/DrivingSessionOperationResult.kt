package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState

/**
 * Outcomes of a session operation; only Failed carries an error, and the state-carrying variants
 * return the session as it stands.
 */
internal sealed interface DrivingSessionOperationResult {
    /**
     * The outcomes after which the session stands as the caller asked; Failed and
     * NothingToRecover are the others.
     */
    sealed interface Succeeded : DrivingSessionOperationResult

    data class Started(val state: DriveSessionState) : Succeeded

    data class Recovered(val state: DriveSessionState) : Succeeded

    data class AlreadyRunning(val state: DriveSessionState) : Succeeded

    data object AlreadyStopped : Succeeded

    data object NothingToRecover : DrivingSessionOperationResult

    data object Stopped : Succeeded

    data class Failed(val error: DomainError) : DrivingSessionOperationResult
}
