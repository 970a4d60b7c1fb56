/*
 * Flow collector that forwards each emitted SpeedLimitSnapshot to the coordinator's
 * updateSnapshot. Upstream emission waits until that call returns.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotUpdateCollector(
    private val coordinator: DrivingSessionCoordinator,
) : FlowCollector<SpeedLimitSnapshot> {
    override suspend fun emit(value: SpeedLimitSnapshot) {
        coordinator.updateSnapshot(value)
    }
}
