/*
 * Flow collector that forwards each emitted LocationQuality to the coordinator's
 * updateLocationQuality. Upstream emission waits until that call returns.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.LocationQuality
import kotlinx.coroutines.flow.FlowCollector

internal class LocationQualityCollector(
    private val coordinator: DrivingSessionCoordinator,
) : FlowCollector<LocationQuality> {
    override suspend fun emit(value: LocationQuality) {
        coordinator.updateLocationQuality(value)
    }
}
