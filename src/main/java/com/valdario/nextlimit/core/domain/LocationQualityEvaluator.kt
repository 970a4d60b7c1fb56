/*
 * Grades one location sample by running four independent checks (coordinates, age against a
 * caller-supplied clock, reported accuracy, reported speed) and combining them with maxOf. The
 * result is whichever grade comes latest in LocationQuality's declaration order. Thresholds come
 * from file-level constants, and nothing is kept between calls.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.VehicleLocation
import java.time.Duration
import java.time.Instant

/** Evaluates location samples without requiring Android runtime APIs. */
class LocationQualityEvaluator {
    fun evaluate(
        location: VehicleLocation,
        now: Instant,
    ): LocationQuality = maxOf(
            evaluateCoordinates(location),
            evaluateAge(location.timestamp, now),
            evaluateAccuracy(location.accuracyMeters),
            evaluateSpeed(location.speedMetersPerSecond),
        )

    /**
     * Bounds are inclusive, and NaN or infinite values fail isFinite, so any unusable coordinate
     * makes the sample UNAVAILABLE.
     */
    private fun evaluateCoordinates(location: VehicleLocation): LocationQuality = if (
        location.latitude.isFinite() &&
        location.latitude in MINIMUM_LATITUDE_DEGREES..MAXIMUM_LATITUDE_DEGREES &&
        location.longitude.isFinite() &&
        location.longitude in MINIMUM_LONGITUDE_DEGREES..MAXIMUM_LONGITUDE_DEGREES
    ) {
        LocationQuality.GOOD
    } else {
        LocationQuality.UNAVAILABLE
    }

    private fun evaluateAge(
        timestamp: Instant,
        now: Instant,
    ): LocationQuality {
        // The age is positive for past samples; a timestamp ahead of now gives a negative age.
        val age = Duration.between(timestamp, now)
        return when {
            // A timestamp more than five seconds ahead, e.g. 7 s giving -7 s, is POOR; up to five
            // seconds ahead falls through to GOOD.
            age < MAXIMUM_FUTURE_OFFSET.negated() -> LocationQuality.POOR
            // Bounds are inclusive: an age of exactly 3 s is GOOD and 12 s is POOR.
            age <= GOOD_MAXIMUM_AGE -> LocationQuality.GOOD
            age <= REDUCED_MAXIMUM_AGE -> LocationQuality.REDUCED
            age <= POOR_MAXIMUM_AGE -> LocationQuality.POOR
            else -> LocationQuality.UNAVAILABLE
        }
    }

    /**
     * Non-finite or negative accuracy is UNAVAILABLE; with inclusive bounds 15 m is GOOD, 40 m
     * REDUCED and 250 m UNAVAILABLE.
     */
    private fun evaluateAccuracy(accuracyMeters: Double): LocationQuality = if (accuracyMeters.isFinite() && accuracyMeters >= 0.0) {
        when {
            accuracyMeters <= GOOD_MAXIMUM_ACCURACY_METERS -> LocationQuality.GOOD
            accuracyMeters <= REDUCED_MAXIMUM_ACCURACY_METERS ->
                LocationQuality.REDUCED

            accuracyMeters <= POOR_MAXIMUM_ACCURACY_METERS -> LocationQuality.POOR
            else -> LocationQuality.UNAVAILABLE
        }
    } else {
        LocationQuality.UNAVAILABLE
    }

    private fun evaluateSpeed(speedMetersPerSecond: Double?): LocationQuality = when {
        // A missing speed is not penalised, and exactly 100 m/s still counts as GOOD.
        speedMetersPerSecond == null -> LocationQuality.GOOD
        !speedMetersPerSecond.isFinite() || speedMetersPerSecond < 0.0 ->
            LocationQuality.UNAVAILABLE

        speedMetersPerSecond > MAXIMUM_PLAUSIBLE_SPEED_METERS_PER_SECOND ->
            LocationQuality.POOR

        else -> LocationQuality.GOOD
    }

    private companion object {
        const val MINIMUM_LATITUDE_DEGREES = -90.0
        const val MAXIMUM_LATITUDE_DEGREES = 90.0
        const val MINIMUM_LONGITUDE_DEGREES = -180.0
        const val MAXIMUM_LONGITUDE_DEGREES = 180.0
    }
}
