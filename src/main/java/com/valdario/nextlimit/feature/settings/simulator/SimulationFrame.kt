/*
 * Holds one immutable snapshot of a simulated moment: speed, current limit, upcoming changes,
 * location and provider status, and route. The init block rejects invalid values when the frame is
 * built.
 */
package com.valdario.nextlimit.feature.settings.simulator

import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth

data class SimulationFrame(
    val elapsedMs: Long,
    val vehicleSpeedKph: Double,
    val currentLimitKph: Int?,
    val upcomingChanges: List<SimulationUpcomingChange>,
    val locationQuality: LocationQuality,
    val providerHealth: ProviderHealth,
    val providerConfidence: Double?,
    val routeId: String,
) {
    /**
     * Each require throws IllegalArgumentException with its message, so an invalid frame is never
     * created.
     */
    init {
        require(elapsedMs >= 0) { "elapsedMs must be non-negative" }
        // isFinite excludes NaN and infinities; a speed of exactly 0.0 is accepted.
        require(vehicleSpeedKph.isFinite() && vehicleSpeedKph >= 0.0) {
            "vehicleSpeedKph must be finite and non-negative"
        }
        // Null passes, while a limit of 0 or any negative value fails.
        require(currentLimitKph == null || currentLimitKph > 0) {
            "currentLimitKph must be null or positive"
        }
        require(providerConfidence == null || (providerConfidence.isFinite() && providerConfidence in 0.0..1.0)) {
            "providerConfidence must be null or between 0.0 and 1.0"
        }
        require(routeId.isNotBlank()) { "routeId must not be blank" }
    }
}
