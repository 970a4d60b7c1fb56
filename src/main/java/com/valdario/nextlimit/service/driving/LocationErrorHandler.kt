/*
 * Handles errors from the location flow. Each error goes to throwIfCancellation first, and then
 * fails the session with its location domain error.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.VehicleLocation
import kotlinx.coroutines.flow.FlowCollector

internal class LocationErrorHandler(
    private val coordinator: DrivingSessionCoordinator,
) {
    suspend operator fun invoke(collector: FlowCollector<VehicleLocation>, error: Throwable) {
        error.throwIfCancellation()
        coordinator.failSession(error.toLocationDomainError())
    }
}
