/*
 * Stands in for a speed limit provider: tests push snapshots with publish, and any collector, even
 * one that subscribes later, receives the latest one. Health follows start, stop, setHealth and
 * each published snapshot, while onLocation only stores the last location for inspection.
 */
package com.valdario.nextlimit.core.domain.testing

import com.valdario.nextlimit.core.domain.SpeedLimitProvider
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.VehicleLocation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Provider fake that replays the latest published snapshot. */
class FakeSpeedLimitProvider(
    initialHealth: ProviderHealth = ProviderHealth.INITIALIZING,
) : SpeedLimitProvider {
    /**
     * One replay slot and no extra buffer mean tryEmit rejects a snapshot only while an active
     * collector has not yet taken the previous one.
     */
    private val mutableSnapshots = MutableSharedFlow<SpeedLimitSnapshot>(
        replay = 1,
        extraBufferCapacity = 0,
    )
    override val snapshots: SharedFlow<SpeedLimitSnapshot> =
        mutableSnapshots.asSharedFlow()

    private val mutableHealth = MutableStateFlow(initialHealth)
    override val health: StateFlow<ProviderHealth> = mutableHealth.asStateFlow()

    private val mutableLatestLocation = MutableStateFlow<VehicleLocation?>(null)
    val latestLocation: StateFlow<VehicleLocation?> = mutableLatestLocation.asStateFlow()

    override suspend fun start() {
        mutableHealth.value = ProviderHealth.READY
    }

    override suspend fun onLocation(location: VehicleLocation) {
        mutableLatestLocation.value = location
    }

    override suspend fun stop() {
        mutableHealth.value = ProviderHealth.UNAVAILABLE
        // Cleared so that latestLocation reads null until the next onLocation.
        mutableLatestLocation.value = null
    }

    /** Returns whether the snapshot was accepted by tryEmit. */
    fun publish(snapshot: SpeedLimitSnapshot): Boolean {
        // Health changes even when tryEmit rejects the snapshot.
        mutableHealth.value = snapshot.providerHealth
        return mutableSnapshots.tryEmit(snapshot)
    }

    fun setHealth(health: ProviderHealth) {
        mutableHealth.value = health
    }
}
