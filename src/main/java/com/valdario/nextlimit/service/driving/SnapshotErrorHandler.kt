/*
 * Handles errors from the snapshot flow. After throwIfCancellation, any other error only marks the
 * provider degraded and does not fail the session.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotErrorHandler(
    private val coordinator: DrivingSessionCoordinator,
) {
    suspend operator fun invoke(collector: FlowCollector<SpeedLimitSnapshot>, error: Throwable) {
        error.throwIfCancellation()
        coordinator.markProviderDegraded()
    }
}
