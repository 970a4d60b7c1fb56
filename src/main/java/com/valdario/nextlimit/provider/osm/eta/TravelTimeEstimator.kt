/*
 * Turns each upcoming speed limit change into an estimated travel time in seconds, based on the
 * vehicle's latest fix. estimate first feeds the fix into filteredSpeed, which keeps a short
 * window of plausible speed readings and returns their median. Times are computed only when that
 * median exists and map matching confidence is known and at least the threshold. smoothEstimate
 * then divides distance by that speed and blends the result with the previous estimate for the
 * same logical id, counted down by the time elapsed since. Both the sample window and the estimate
 * map persist between calls, and reset clears both.
 */
package com.valdario.nextlimit.provider.osm.eta

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitChangeInfo
import com.valdario.nextlimit.core.model.VehicleLocation
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.roundToLong

class TravelTimeEstimator @Inject constructor() {

    /**
     * The oldest sample is at the front. The constructor argument is only an initial capacity, so
     * the size limit is enforced in filteredSpeed.
     */
    private val speedSamples = ArrayDeque<SpeedSample>(MAXIMUM_SPEED_SAMPLES)
    /**
     * Keyed by logicalId, so a change keeps its smoothing history when its position in the list
     * moves. A different speed value on the same segment starts fresh.
     */
    private val estimates = mutableMapOf<String, Estimate>()

    fun estimate(
        changes: List<SpeedLimitChangeInfo>,
        position: VehicleLocation,
        mapMatchingConfidence: ProviderConfidence,
    ): List<SpeedLimitChangeInfo> {
        // Runs on every update, even when confidence is too low, so the sample window keeps
        // filling.
        val filteredSpeed = filteredSpeed(position)
        val canEstimateTime = filteredSpeed != null &&
            mapMatchingConfidence.isKnown &&
            mapMatchingConfidence.value >= MINIMUM_MAP_MATCH_CONFIDENCE
        val activeIds = changes.map(::logicalId).toSet()

        // Forget smoothed estimates for changes that are no longer ahead.
        estimates.keys.retainAll(activeIds)

        return changes.map { change ->
            val seconds = when {
                canEstimateTime -> smoothEstimate(
                    change = change,
                    filteredSpeed = filteredSpeed,
                    timestamp = position.timestamp,
                )
                else -> {
                    // When no time can be estimated, the stored history is dropped. The next
                    // usable update then starts from the raw distance over speed, not a stale
                    // value.
                    estimates.remove(logicalId(change))
                    null
                }
            }

            change.copy(estimatedSeconds = seconds)
        }
    }

    fun reset() {
        speedSamples.clear()
        estimates.clear()
    }

    // Median of the recent plausible speed readings, or null when the current fix is unusable.
    private fun filteredSpeed(position: VehicleLocation): Double? {
        val speed = position.speedMetersPerSecond ?: return null

        if (
            speed < MINIMUM_MOVING_SPEED_METERS_PER_SECOND ||
            speed > MAXIMUM_PLAUSIBLE_SPEED_METERS_PER_SECOND ||
            position.accuracyMeters > MAXIMUM_ETA_ACCURACY_METERS
        ) {
            return null
        }

        val previousSample = speedSamples.lastOrNull()

        if (
            previousSample != null &&
            position.timestamp.isBefore(previousSample.timestamp)
        ) {
            // A fix older than the newest sample means time went backwards. Both the window and
            // the stored estimates are cleared before the new sample is added.
            reset()
        }

        speedSamples += SpeedSample(
            metersPerSecond = speed,
            timestamp = position.timestamp,
        )

        while (speedSamples.size > MAXIMUM_SPEED_SAMPLES) {
            speedSamples.removeFirst()
        }

        // For example, with samples at t=0, 4, 8 and 12 s and a fix at t=12, the t=0 sample is 12
        // s old and is removed. Duration.seconds truncates, so a 10.9 s old sample stays.
        while (
            speedSamples.isNotEmpty() &&
            Duration.between(speedSamples.first().timestamp, position.timestamp).seconds >
            MAXIMUM_SAMPLE_AGE_SECONDS
        ) {
            speedSamples.removeFirst()
        }

        // Never empty at this point, because the current sample was just added and is 0 s old.
        return speedSamples
            .map(SpeedSample::metersPerSecond)
            .sorted()
            .median()
    }

    // Blends the fresh estimate with the previous one counted down by the elapsed time,
    // limiting how far it may jump between updates.
    private fun smoothEstimate(
        change: SpeedLimitChangeInfo,
        filteredSpeed: Double,
        timestamp: Instant,
    ): Long {
        val calculatedSeconds = (change.distanceMeters / filteredSpeed)
            .roundToLong()
            .coerceAtLeast(0L)

        val id = logicalId(change)
        val previous = estimates[id]

        // On the first sight of this id, or when the timestamp is older than the stored one, the
        // raw value is used without smoothing.
        val smoothedSeconds = if (previous == null || timestamp.isBefore(previous.timestamp)) {
            calculatedSeconds
        } else {
            val elapsedSeconds = Duration
                .between(previous.timestamp, timestamp)
                .seconds
                .coerceAtLeast(0L)

            val expectedSeconds = (previous.seconds - elapsedSeconds)
                .coerceAtLeast(0L)

            // Worked example: the previous estimate was 30 s, stored 2 s ago, and the raw value is
            // 20 s. Expected is 28, and the blend is 0.35*20 + 0.65*28 = 25.2, which rounds to 25.
            val blended = (
                ETA_CURRENT_WEIGHT * calculatedSeconds +
                    ETA_PREVIOUS_WEIGHT * expectedSeconds
            ).roundToLong()

            val allowedVariation = max(
                MINIMUM_ALLOWED_VARIATION_SECONDS,
                elapsedSeconds + EXTRA_VARIATION_SECONDS,
            )

            // Continuing the example: the allowed variation is max(2, 2+2) = 4, giving a range of
            // 24..32, so 25 is kept. A raw jump to 0 s could pull the value only down to 24.
            blended.coerceIn(
                minimumValue = (expectedSeconds - allowedVariation).coerceAtLeast(0L),
                maximumValue = expectedSeconds + allowedVariation,
            )
        }

        estimates[id] = Estimate(
            seconds = smoothedSeconds,
            timestamp = timestamp,
        )

        return smoothedSeconds
    }

}
