/*
 * Describes one upcoming speed-limit change in the simulator and refuses invalid values at
 * construction.
 */
package com.valdario.nextlimit.feature.settings.simulator

data class SimulationUpcomingChange(
    val targetLimitKph: Int?,
    val distanceMeters: Double,
    val confidence: Double?,
    val routeId: String? = null,
    val anchorMeters: Double? = null,
) {
    /**
     * Each require throws IllegalArgumentException with its message, so a bad value fails before
     * the object exists; for example, a confidence of 1.2 or a distance of NaN is refused.
     */
    init {
        // A null target is accepted, but 0 is refused.
        require(targetLimitKph == null || targetLimitKph > 0) { "targetLimitKph must be null or positive" }
        require(distanceMeters.isFinite() && distanceMeters >= 0.0) { "distanceMeters must be finite and non-negative" }
        require(confidence == null || confidence in 0.0..1.0) { "confidence must be null or between 0.0 and 1.0" }
        require(routeId == null || routeId.isNotBlank()) { "routeId must be null or not blank" }
        require(anchorMeters == null || (anchorMeters.isFinite() && anchorMeters >= 0.0)) { "anchorMeters must be null or finite and non-negative" }
    }
}
