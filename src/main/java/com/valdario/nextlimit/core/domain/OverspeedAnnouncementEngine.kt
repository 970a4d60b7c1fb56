/*
 * Turns motion samples and speed-limit snapshots into spoken overspeed warnings. decide first runs
 * observe, which median-filters recent speeds and counts consecutive readings at least the
 * threshold above a reliable limit; once enough accrue, the limit becomes pending, and decide
 * turns it into an Announce carrying a new claim id. While that claim is active, decide returns
 * None. Callers may revalidate the claim before speaking and release it with complete, where a
 * retryable failure queues the limit again. One lock guards all state.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Duration
import java.time.Instant

/** Decides when driving above the current speed limit should be announced. */
class OverspeedAnnouncementEngine(
    private val textFormatter: AnnouncementTextFormatter = AnnouncementTextFormatter(),
    private val thresholdKph: Double = DEFAULT_THRESHOLD_KPH,
    private val requiredObservations: Int = DEFAULT_REQUIRED_OBSERVATIONS,
) {
    /**
     * Rejects NaN, infinite or non-positive thresholds and a zero or negative observation count
     * with IllegalArgumentException.
     */
    init {
        require(thresholdKph.isFinite() && thresholdKph > 0)
        require(requiredObservations > 0)
    }

    /**
     * Holds the recent speeds, oldest first, capped at five and about ten seconds; their median is
     * the filtered speed.
     */
    private val samples = ArrayDeque<SpeedSample>(MAXIMUM_SPEED_SAMPLES)

    /**
     * Holds the limit the counters refer to; a different limit starts a fresh episode.
     */
    private var monitoredLimit: SpeedLimit? = null
    private var aboveObservations = 0
    /**
     * Becomes false once a limit is queued in this episode. Only a drop to within the rearm
     * margin, a limit change or reset sets it true again, so hovering above the threshold never
     * queues twice.
     */
    private var armed = true
    /**
     * Holds a limit that is queued but not yet turned into an announcement; it can wait here while
     * a claim is active.
     */
    private var pending: SpeedLimit? = null
    private var activeClaim: ActiveClaim? = null
    /**
     * Pre-incremented, so the first claim gets id 1.
     */
    private var nextClaimId = 0L
    private val stateLock = Any()

    /**
     * At most one decision may be returned for one stable over-limit episode.
     * Dropping below the rearm margin re-enables a later, distinct announcement.
     */
    fun decide(
        motion: VehicleMotion,
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
        now: Instant,
    ): OverspeedAnnouncementDecision = synchronized(stateLock) {
        // Observation runs even while a claim is active, so the counters keep following the
        // driver's speed.
        observe(motion, snapshot, preferences)
        val limit = pending ?: return OverspeedAnnouncementDecision.None
        if (activeClaim != null) return OverspeedAnnouncementDecision.None

        // The announcement id combines the limit's km/h value with the claim id, so a retried
        // announcement of the same limit gets a different id.
        val claim = ActiveClaim(id = ++nextClaimId, limit = limit)
        activeClaim = claim
        pending = null
        return OverspeedAnnouncementDecision.Announce(
            announcement = Announcement(
                id = "overspeed:${limit.kilometersPerHour}:${claim.id}",
                text = textFormatter.formatOverspeed(limit, preferences.speechLanguage),
                createdAt = now,
                targetSpeedLimit = limit,
            ),
            claimId = claim.id,
        )
    }

    /** Rechecks that the claimed limit is still current and still exceeded by the threshold. */
    fun revalidate(
        claimId: Long,
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
    ): Boolean = synchronized(stateLock) {
        // Only the current claim can be checked; a released or unknown id returns false.
        val claim = activeClaim?.takeIf { it.id == claimId } ?: return false
        val limit = snapshot.reliableLimit(preferences) ?: return false
        // No sample is added here, so the check uses the median from the last decide call.
        // Example: limit 50, threshold 5, median 55.0 gives true, and 54.9 gives false.
        val speed = filteredSpeedKph() ?: return false
        return limit == claim.limit && speed >= limit.kilometersPerHour + thresholdKph
    }

    /** Releases the claim; a retryable failure queues the same limit again. */
    fun complete(claimId: Long, outcome: AnnouncementOutcome): Boolean = synchronized(stateLock) {
        // An unknown or already completed id returns false and changes nothing.
        val claim = activeClaim?.takeIf { it.id == claimId } ?: return false
        activeClaim = null
        // The next decide announces the limit again under a new claim, unless observe first clears
        // pending because the limit changed or speed fell within the rearm margin. Other outcomes
        // leave armed false, so nothing repeats until a rearm.
        if (outcome == AnnouncementOutcome.RETRYABLE_FAILURE) pending = claim.limit
        return true
    }

    fun reset() {
        synchronized(stateLock) {
            samples.clear()
            monitoredLimit = null
            aboveObservations = 0
            armed = true
            pending = null
            activeClaim = null
            nextClaimId = 0L
        }
    }

    private fun observe(motion: VehicleMotion, snapshot: SpeedLimitSnapshot, preferences: AnnouncementPreferences) {
        // An unreliable limit or unusable fix only breaks the streak; monitoredLimit, armed and
        // pending are kept, and no sample is stored.
        val limit = snapshot.reliableLimit(preferences)
        if (limit == null || !motion.isUsable()) {
            aboveObservations = 0
            return
        }
        // Compared with equals, so any difference in the limit value resets the episode.
        if (limit != monitoredLimit) {
            monitoredLimit = limit
            aboveObservations = 0
            armed = true
            pending = null
        }
        addSample(motion)
        val speed = filteredSpeedKph() ?: return

        // Hysteresis with limit 50 and defaults: a median of 52 or less rearms; 55 or more counts;
        // between the two, only the streak is broken. Two counted readings in a row queue the
        // limit.
        when {
            speed <= limit.kilometersPerHour + REARM_MARGIN_KPH -> {
                aboveObservations = 0
                armed = true
                pending = null
            }
            speed >= limit.kilometersPerHour + thresholdKph -> {
                aboveObservations += 1
                if (armed && aboveObservations >= requiredObservations) {
                    armed = false
                    pending = limit
                }
            }
            else -> aboveObservations = 0
        }
    }

    /**
     * Yields the limit only if it is fresh rather than last-known, the provider is READY, and the
     * confidence is known and at least the policy minimum.
     */
    private fun SpeedLimitSnapshot.reliableLimit(preferences: AnnouncementPreferences): SpeedLimit? {
        val limit = currentSpeedLimit ?: return null
        return limit.takeIf {
            !currentSpeedLimitIsLastKnown &&
                providerHealth == ProviderHealth.READY &&
                currentSpeedLimitConfidence.isKnown &&
                currentSpeedLimitConfidence >= preferences.policy.minimumConfidence
        }
    }

    private fun addSample(motion: VehicleMotion) {
        // A repeated timestamp is ignored, so a duplicate fix cannot weight the median. An earlier
        // timestamp clears the window.
        if (samples.lastOrNull()?.observedAt == motion.observedAt) return
        if (samples.lastOrNull()?.observedAt?.isAfter(motion.observedAt) == true) samples.clear()
        samples.addLast(SpeedSample(motion.speedMetersPerSecond, motion.observedAt))
        while (samples.size > MAXIMUM_SPEED_SAMPLES) samples.removeFirst()
        // Whole seconds are compared, so a sample 10.9 s older than the new one is kept and one 11
        // s older is dropped.
        while (
            samples.isNotEmpty() &&
            Duration.between(samples.first().observedAt, motion.observedAt).seconds >
                MAXIMUM_SAMPLE_AGE_SECONDS
        ) samples.removeFirst()
    }

    /**
     * Median example in m/s: [10, 14, 15, 20] gives (14 + 15) / 2 = 14.5, which is 52.2 km/h; [10,
     * 15, 30] gives 15, which is 54.0 km/h.
     */
    private fun filteredSpeedKph(): Double? {
        if (samples.isEmpty()) return null
        val sorted = samples.map { it.metersPerSecond }.sorted()
        val middle = sorted.size / 2
        val median = if (sorted.size % 2 == 0) (sorted[middle - 1] + sorted[middle]) / 2.0 else sorted[middle]
        return median * KILOMETERS_PER_HOUR_PER_METER_PER_SECOND
    }

    /**
     * Accepts only GOOD or REDUCED location quality and speeds up to 70 m/s, which is 252 km/h.
     */
    private fun VehicleMotion.isUsable(): Boolean =
        locationQuality in USABLE_LOCATION_QUALITIES &&
            speedMetersPerSecond <= OVERSPEED_MAXIMUM_PLAUSIBLE_SPEED_METERS_PER_SECOND

    private data class SpeedSample(
        val metersPerSecond: Double,
        val observedAt: Instant,
    )

    private data class ActiveClaim(
        val id: Long,
        val limit: SpeedLimit,
    )
}

private const val DEFAULT_THRESHOLD_KPH = 5.0
private const val DEFAULT_REQUIRED_OBSERVATIONS = 2
private const val REARM_MARGIN_KPH = 2.0
private const val MAXIMUM_SPEED_SAMPLES = 5
private const val MAXIMUM_SAMPLE_AGE_SECONDS = 10L
private const val KILOMETERS_PER_HOUR_PER_METER_PER_SECOND = 3.6
private const val OVERSPEED_MAXIMUM_PLAUSIBLE_SPEED_METERS_PER_SECOND = 70.0
private val USABLE_LOCATION_QUALITIES = setOf(LocationQuality.GOOD, LocationQuality.REDUCED)
