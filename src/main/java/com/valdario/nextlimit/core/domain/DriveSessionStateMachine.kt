/*
 * Validates drive-session lifecycle moves against a fixed table of allowed successors. On a
 * forbidden move, transition throws IllegalStateException; otherwise it returns the target state,
 * and the class holds no state of its own.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DriveSessionState

class DriveSessionStateMachine {
    /**
     * Same-state moves pass without a table lookup, and getValue throws for a from state missing
     * from the table.
     */
    fun canTransition(from: DriveSessionState, to: DriveSessionState): Boolean =
        from == to || to in allowedTransitions.getValue(from)

    fun transition(from: DriveSessionState, to: DriveSessionState): DriveSessionState {
        check(canTransition(from, to)) {
            "Invalid drive-session transition: $from -> $to"
        }
        return to
    }

    private companion object {
        /**
         * Only STOPPING returns to IDLE and ERROR leads only to STOPPING, so leaving an error
         * always passes through a stop.
         */
        val allowedTransitions: Map<DriveSessionState, Set<DriveSessionState>> = mapOf(
            DriveSessionState.IDLE to setOf(DriveSessionState.STARTING),
            DriveSessionState.STARTING to setOf(
                DriveSessionState.ACTIVE,
                DriveSessionState.DEGRADED,
                DriveSessionState.STOPPING,
                DriveSessionState.ERROR,
            ),
            DriveSessionState.ACTIVE to setOf(
                DriveSessionState.DEGRADED,
                DriveSessionState.STOPPING,
                DriveSessionState.ERROR,
            ),
            DriveSessionState.DEGRADED to setOf(
                DriveSessionState.ACTIVE,
                DriveSessionState.STOPPING,
                DriveSessionState.ERROR,
            ),
            DriveSessionState.STOPPING to setOf(DriveSessionState.IDLE),
            DriveSessionState.ERROR to setOf(DriveSessionState.STOPPING),
        )
    }
}
