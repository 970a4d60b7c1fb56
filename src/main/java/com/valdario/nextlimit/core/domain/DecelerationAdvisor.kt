/*
 * Advises when to begin slowing from the current speed to a lower limit ahead. advise rejects
 * unusable inputs and converts speeds to meters per second. It adds the braking distance at a
 * fixed comfortable deceleration to a reaction margin, then reports how far, and roughly how long,
 * remains before slowing must start.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DecelerationAdvice
import kotlin.math.roundToLong

class DecelerationAdvisor(
    private val comfortableDecelerationMetersPerSecondSquared: Double = DEFAULT_COMFORT_DECELERATION,
    private val planningMarginSeconds: Double = DEFAULT_PLANNING_MARGIN_SECONDS,
) {
    /**
     * Zero or negative deceleration would break the divisions below, so construction throws
     * instead.
     */
    init {
        require(comfortableDecelerationMetersPerSecondSquared.isFinite())
        require(comfortableDecelerationMetersPerSecondSquared > 0.0)
        require(planningMarginSeconds.isFinite() && planningMarginSeconds >= 0.0)
    }

    fun advise(
        currentSpeedKph: Double?,
        targetSpeedKph: Int?,
        distanceMeters: Double?,
        estimatedSeconds: Long?,
    ): DecelerationAdvice {
        // Null, non-finite or near-stationary speeds, non-positive targets and negative distances
        // all give Unknown.
        val currentSpeed = currentSpeedKph
            ?.takeIf { it.isFinite() && it > MINIMUM_MOVING_SPEED_KPH }
            ?: return DecelerationAdvice.Unknown
        val targetSpeed = targetSpeedKph
            ?.takeIf { it > 0 }
            ?: return DecelerationAdvice.Unknown
        val distanceToMarker = distanceMeters
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: return DecelerationAdvice.Unknown

        // With the 2 km/h tolerance, 51.5 km/h against a 50 limit needs no slowing.
        if (currentSpeed <= targetSpeed + SPEED_TOLERANCE_KPH) return DecelerationAdvice.NotNeeded

        val currentMetersPerSecond = currentSpeed / KILOMETERS_PER_HOUR_PER_METER_PER_SECOND
        val targetMetersPerSecond = targetSpeed / KILOMETERS_PER_HOUR_PER_METER_PER_SECOND
        val timeToTarget = (currentMetersPerSecond - targetMetersPerSecond) /
            comfortableDecelerationMetersPerSecondSquared
        val planningDistance = currentMetersPerSecond * planningMarginSeconds
        // Braking distance is (v² − u²) / 2a. From 90 to 50 km/h at 0.35 m/s² that is (625 −
        // 192.9) / 0.7 ≈ 617 m, and the 50 m margin brings it to about 667 m.
        val brakingDistance =
            ((currentMetersPerSecond * currentMetersPerSecond) -
                (targetMetersPerSecond * targetMetersPerSecond)) /
            (2.0 * comfortableDecelerationMetersPerSecondSquared)
        val requiredDistanceBeforeMarker = brakingDistance + planningDistance
        if (requiredDistanceBeforeMarker >= distanceToMarker) return DecelerationAdvice.InsufficientDistance

        val releaseDistanceMeters = (distanceToMarker - requiredDistanceBeforeMarker)
        // A known arrival time minus the slowing time and the margin is turned into meters at the
        // current speed. The return inside this inline let exits advise itself.
        val timeUntilReleaseMeters = estimatedSeconds
            ?.takeIf { it > 0L }
            ?.let { seconds ->
                val remainingTransitTime = seconds - timeToTarget - planningMarginSeconds
                if (remainingTransitTime <= 0.0) return DecelerationAdvice.InsufficientDistance
                remainingTransitTime * currentMetersPerSecond
            }
        // The nearer estimate wins. With 1000 m to go, the example leaves about 333 m, roughly 13
        // s at 25 m/s.
        val releaseIn = minOf(releaseDistanceMeters, timeUntilReleaseMeters ?: releaseDistanceMeters)
        if (releaseIn <= RELEASE_NOW_DISTANCE_METERS) return DecelerationAdvice.ReleaseNow

        return DecelerationAdvice.ReleaseIn(
            distanceMeters = releaseIn,
            seconds = (releaseIn / currentMetersPerSecond).roundToLong().coerceAtLeast(0L),
        )
    }

    private companion object {
        const val DEFAULT_COMFORT_DECELERATION = 0.35
        const val DEFAULT_PLANNING_MARGIN_SECONDS = 2.0
        const val MINIMUM_MOVING_SPEED_KPH = 3.0
        const val RELEASE_NOW_DISTANCE_METERS = 25.0
        const val SPEED_TOLERANCE_KPH = 2.0
        const val KILOMETERS_PER_HOUR_PER_METER_PER_SECOND = 3.6
    }
}
