/*
 * Describes one scripted step of a fake location feed: a position, a failure carrying a
 * DomainError, or an unavailable signal. Each variant rejects a negative offsetMillis in its init
 * block, so none can be built with one.
 */
package com.valdario.nextlimit.core.data.location

import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.VehicleLocation

sealed interface FakeLocationEvent {
    /**
     * Milliseconds after the base time; the parser adds this to baseTimestamp to stamp positions.
     */
    val offsetMillis: Long

    data class Position(
        override val offsetMillis: Long,
        val location: VehicleLocation,
    ) : FakeLocationEvent {
        init {
            require(offsetMillis >= 0) { "offsetMillis must not be negative" }
        }
    }

    data class Failure(
        override val offsetMillis: Long,
        val error: DomainError,
    ) : FakeLocationEvent {
        init {
            require(offsetMillis >= 0) { "offsetMillis must not be negative" }
        }
    }

    data class Unavailable(
        override val offsetMillis: Long,
    ) : FakeLocationEvent {
        init {
            require(offsetMillis >= 0) { "offsetMillis must not be negative" }
        }
    }
}
