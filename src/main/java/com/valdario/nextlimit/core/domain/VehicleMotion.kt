/*
 * Holds one observed speed with its time and a location quality that defaults to GOOD.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.LocationQuality
import java.time.Instant

/** Observed vehicle speed with its timestamp and location quality. */
data class VehicleMotion(
    val speedMetersPerSecond: Double,
    val observedAt: Instant,
    val locationQuality: LocationQuality = LocationQuality.GOOD,
) {
    init {
        // Zero passes, so a stopped vehicle is valid; NaN, infinities and negative speeds throw
        // IllegalArgumentException.
        require(speedMetersPerSecond.isFinite() && speedMetersPerSecond >= 0.0) {
            "speedMetersPerSecond must be finite and non-negative"
        }
    }
}
