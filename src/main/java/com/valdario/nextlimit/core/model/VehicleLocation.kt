/*
 * Holds one vehicle position fix and checks every field at construction, so a bad value throws
 * IllegalArgumentException from require rather than producing an object. Every instance has
 * finite, in-range coordinates and non-negative accuracy. Speed and bearing may be null, and
 * quality defaults to GOOD.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

data class VehicleLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val speedMetersPerSecond: Double?,
    val bearingDegrees: Double?,
    val timestamp: Instant,
    val quality: LocationQuality = LocationQuality.GOOD,
) {
    init {
        require(latitude.isFinite() && latitude in MINIMUM_LATITUDE_DEGREES..MAXIMUM_LATITUDE_DEGREES) {
            "latitude must be between -90 and 90 degrees"
        }
        require(longitude.isFinite() && longitude in MINIMUM_LONGITUDE_DEGREES..MAXIMUM_LONGITUDE_DEGREES) {
            "longitude must be between -180 and 180 degrees"
        }
        // Zero passes, so a fix claiming perfect accuracy is allowed.
        require(accuracyMeters.isFinite() && accuracyMeters >= 0.0) {
            "accuracyMeters must be a finite positive value"
        }
        // A null speed skips the check entirely, while a value such as -0.5 throws.
        speedMetersPerSecond?.let { speed ->
            require(speed.isFinite() && speed >= 0.0) {
                "speedMetersPerSecond must be null or a finite positive value"
            }
        }
        // The range is half-open: 359.9 passes but 360.0 throws, so a full turn must be given as
        // 0.0.
        bearingDegrees?.let { bearing ->
            require(
                bearing.isFinite() &&
                    bearing >= MINIMUM_BEARING_DEGREES &&
                    bearing < MAXIMUM_BEARING_DEGREES_EXCLUSIVE,
            ) {
                "bearingDegrees must be null or between 0 and 360 degrees"
            }
        }
    }
}

private const val MINIMUM_LATITUDE_DEGREES: Double = -90.0
private const val MAXIMUM_LATITUDE_DEGREES: Double = 90.0
private const val MINIMUM_LONGITUDE_DEGREES: Double = -180.0
private const val MAXIMUM_LONGITUDE_DEGREES: Double = 180.0
private const val MINIMUM_BEARING_DEGREES: Double = 0.0
private const val MAXIMUM_BEARING_DEGREES_EXCLUSIVE: Double = 360.0
