/*
 * Declares a suspendable start and stop lifecycle plus three streams: location samples, errors as
 * DomainError, and a StateFlow whose current quality grade can be read without collecting.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.VehicleLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Platform-facing contract for vehicle location acquisition. */
interface LocationSource {
    val locations: Flow<VehicleLocation>
    val failures: Flow<DomainError>
    val quality: StateFlow<LocationQuality>

    suspend fun start()
    suspend fun stop()
}
