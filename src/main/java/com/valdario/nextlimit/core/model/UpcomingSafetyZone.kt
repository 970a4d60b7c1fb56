/*
 * An upcoming safety zone with its id, distance and confidence; require throws
 * IllegalArgumentException on a blank id or a NaN, infinite or negative distance.
 */
package com.valdario.nextlimit.core.model

data class UpcomingSafetyZone(
    val id: String,
    val distanceMeters: Double,
    val confidence: ProviderConfidence,
) {
    init {
        require(id.isNotBlank()) { "id must not be blank" }
        require(distanceMeters.isFinite() && distanceMeters >= 0.0) { "distanceMeters must be finite and non-negative" }
    }
}
