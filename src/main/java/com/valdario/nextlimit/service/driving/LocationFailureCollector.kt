/*
 * Flow collector that passes each emitted location DomainError to the coordinator's
 * handleLocationFailure as it arrives.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.DomainError
import kotlinx.coroutines.flow.FlowCollector

internal class LocationFailureCollector(
    private val coordinator: DrivingSessionCoordinator,
) : FlowCollector<DomainError> {
    override suspend fun emit(value: DomainError) {
        coordinator.handleLocationFailure(value)
    }
}
