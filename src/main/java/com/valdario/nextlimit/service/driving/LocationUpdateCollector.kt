/*
 * Flow collector that forwards each emitted VehicleLocation to the coordinator's updateLocation.
 * Upstream emission waits until that call returns.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.VehicleLocation
import kotlinx.coroutines.flow.FlowCollector

internal class LocationUpdateCollector(
    private val coordinator: DrivingSessionCoordinator,
) : FlowCollector<VehicleLocation> {
    override suspend fun emit(value: VehicleLocation) {
        coordinator.updateLocation(value)
    }
}
