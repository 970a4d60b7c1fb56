/*
 * Flow collector that forwards each emitted ProviderHealth to the coordinator's
 * updateProviderState. Upstream emission waits until that call returns.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.ProviderHealth
import kotlinx.coroutines.flow.FlowCollector

internal class ProviderHealthCollector(
    private val coordinator: DrivingSessionCoordinator,
) : FlowCollector<ProviderHealth> {
    override suspend fun emit(value: ProviderHealth) {
        coordinator.updateProviderState(value)
    }
}
