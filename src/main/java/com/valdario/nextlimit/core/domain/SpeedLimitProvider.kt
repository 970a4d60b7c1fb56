/*
 * Produces speed-limit snapshots: start and stop bracket its work, onLocation feeds it vehicle
 * positions, and health reports readiness.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.VehicleLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface SpeedLimitProvider {
    val snapshots: Flow<SpeedLimitSnapshot>
    val health: StateFlow<ProviderHealth>

    suspend fun start()
    suspend fun onLocation(location: VehicleLocation)
    suspend fun stop()
}
