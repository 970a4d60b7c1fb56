/*
 * Adapts a DrivingAssistService into a speed-limit provider. start prepares the service once and
 * records dataset availability. onLocation feeds each position to the service and publishes a
 * snapshot, plus a health value taken from match confidence. stop resets the service and the
 * state. All three run under one mutex, so started and availability change only while it is held.
 * onLocation also prepares the service itself if start was never called.
 */
package com.valdario.nextlimit.provider.osm

import com.valdario.nextlimit.core.domain.DrivingAssistService
import com.valdario.nextlimit.core.domain.SpeedLimitProvider
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitAvailability
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.VehicleLocation

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class OsmSpeedLimitProvider @Inject constructor(private val service: DrivingAssistService) : SpeedLimitProvider {
    /**
     * With no subscribers, emitted snapshots are dropped; the one extra slot lets a snapshot wait
     * for a slow collector before emit suspends.
     */
    private val mutableSnapshots = MutableSharedFlow<SpeedLimitSnapshot>(extraBufferCapacity = 1)
    private val mutableHealth = MutableStateFlow(ProviderHealth.UNAVAILABLE)
    private val operationMutex = Mutex()
    private var started = false
    private var availability = SpeedLimitAvailability.NO_DATASET
    override val snapshots: Flow<SpeedLimitSnapshot> = mutableSnapshots.asSharedFlow()
    override val health: StateFlow<ProviderHealth> = mutableHealth.asStateFlow()

    override suspend fun start() {
        operationMutex.withLock {
            // Returning inside withLock still releases the lock, so repeated start calls never
            // prepare twice.
            if (started) return
            mutableHealth.value = ProviderHealth.INITIALIZING
            availability = service.prepare()
            started = true
            // A READY dataset still reports INITIALIZING until the first location produces a
            // confidence-based health.
            mutableHealth.value = if (availability == SpeedLimitAvailability.READY) ProviderHealth.INITIALIZING else ProviderHealth.UNAVAILABLE
        }
    }

    override suspend fun onLocation(location: VehicleLocation) {
        operationMutex.withLock {
            if (!started) {
                availability = service.prepare()
                started = true
            }
            if (availability != SpeedLimitAvailability.READY) {
                mutableHealth.value = ProviderHealth.UNAVAILABLE
                return
            }
            val state = service.updatePosition(location)
            // A missing match or confidence counts as 0.0: confidence 0.49 gives DEGRADED, 0.5
            // gives READY.
            val health = if ((state.matchedRoad?.confidence?.value ?: 0.0) >= 0.5) {
                ProviderHealth.READY
            } else {
                ProviderHealth.DEGRADED
            }
            mutableHealth.value = health
            mutableSnapshots.emit(state.toSnapshot(health))
        }
    }

    override suspend fun stop() {
        operationMutex.withLock {
            if (!started) return
            service.reset()
            started = false
            // With started false, the next onLocation runs prepare again before using the service.
            availability = SpeedLimitAvailability.NO_DATASET
            mutableHealth.value = ProviderHealth.UNAVAILABLE
        }
    }
}
