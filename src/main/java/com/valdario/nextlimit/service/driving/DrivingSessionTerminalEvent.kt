/*
 * Records one terminal session error with its sequence number and time.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.DomainError

import java.time.Instant

data class DrivingSessionTerminalEvent(
    val sequence: Long,
    val error: DomainError,
    val occurredAt: Instant,
) {
    /**
     * Sequence numbers start at 1, so zero or a negative value throws IllegalArgumentException.
     */
    init {
        require(sequence > 0L) { "sequence must be positive" }
    }
}
