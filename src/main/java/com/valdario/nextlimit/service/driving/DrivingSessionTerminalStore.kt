/*
 * Keeps the latest terminal error as an observable event, numbers each recorded error in order and
 * stamps it with the injected clock's time. Recording and clearing share one lock, so a number is
 * taken and its event is published together.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.model.DomainError

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class DrivingSessionTerminalStore @Inject constructor(
    private val clock: Clock,
) {
    private val lock = Any()
    private val mutableEvent = MutableStateFlow<DrivingSessionTerminalEvent?>(null)
    val event: StateFlow<DrivingSessionTerminalEvent?> = mutableEvent.asStateFlow()

    /**
     * Counts every record call since creation, and clear leaves it alone, so numbers keep rising
     * across clears.
     */
    private var sequence = 0L

    fun record(error: DomainError): DrivingSessionTerminalEvent = synchronized(lock) {
        // Incrementing first gives the first event sequence 1. Two records of the same error still
        // differ by sequence, so the state flow emits both.
        sequence += 1L
        DrivingSessionTerminalEvent(
            sequence = sequence,
            error = error,
            occurredAt = clock.now(),
        ).also { mutableEvent.value = it }
    }

    fun clear() {
        synchronized(lock) {
            mutableEvent.value = null
        }
    }
}
