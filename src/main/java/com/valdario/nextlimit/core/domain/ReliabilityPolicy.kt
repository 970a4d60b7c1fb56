/*
 * Decides whether a snapshot and its upcoming change are reliable enough to announce. assess runs
 * checks in a fixed order and stops at the first failure. The order is provider health, location
 * quality, fix timing, snapshot timing, then snapshot confidence and change confidence against the
 * preference minimum. The timing limits come from the file-level durations at the bottom.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Duration
import java.time.Instant

class ReliabilityPolicy {

    fun assess(
        motion: VehicleMotion,
        snapshot: SpeedLimitSnapshot,
        change: SpeedLimitChange,
        preferences: AnnouncementPreferences,
        now: Instant
    ): ReliabilityAssessment {
        // Offsets are positive when the timestamp lies after now. A fix 4 s old gives -4 s, below
        // -3 s, so it is too old. Exactly 3 s old gives -3 s, which passes.
        val locationOffset = Duration.between(now, motion.observedAt)
        val snapshotOffset = Duration.between(now, snapshot.observedAt)
        val reason = when {
            snapshot.providerHealth != ProviderHealth.READY ->
                ReliabilityFailureReason.PROVIDER_NOT_READY
            motion.locationQuality != LocationQuality.GOOD ->
                ReliabilityFailureReason.LOCATION_QUALITY_INSUFFICIENT
            // A fix stamped 1.5 s ahead exceeds the 1 s tolerance and fails. Exactly 1 s ahead
            // passes.
            locationOffset > RELIABILITY_MAXIMUM_FUTURE_OFFSET ->
                ReliabilityFailureReason.LOCATION_FIX_FROM_FUTURE
            locationOffset < MAXIMUM_LOCATION_AGE.negated() ->
                ReliabilityFailureReason.LOCATION_FIX_TOO_OLD
            snapshotOffset > RELIABILITY_MAXIMUM_FUTURE_OFFSET ->
                ReliabilityFailureReason.SNAPSHOT_FROM_FUTURE
            snapshotOffset < MAXIMUM_SNAPSHOT_AGE.negated() ->
                ReliabilityFailureReason.SNAPSHOT_TOO_OLD
            else -> confidenceFailure(
                snapshot = snapshot,
                change = change,
                preferences = preferences
            )
        }
        // A null reason means every check passed.
        return if (reason == null) {
            ReliabilityAssessment.Reliable
        } else {
            ReliabilityAssessment.Unreliable(reason)
        }
    }

    /**
     * Change confidence is checked only when snapshot confidence passes, because the elvis falls
     * through only on null.
     */
    private fun confidenceFailure(
        snapshot: SpeedLimitSnapshot,
        change: SpeedLimitChange,
        preferences: AnnouncementPreferences
    ): ReliabilityFailureReason? =
        confidenceFailure(
            confidence = snapshot.confidence,
            minimumConfidence = preferences.policy.minimumConfidence,
            unavailableReason =
                ReliabilityFailureReason.SNAPSHOT_CONFIDENCE_UNAVAILABLE,
            insufficientReason =
                ReliabilityFailureReason.SNAPSHOT_CONFIDENCE_INSUFFICIENT
        ) ?: confidenceFailure(
            confidence = change.confidence,
            minimumConfidence = preferences.policy.minimumConfidence,
            unavailableReason =
                ReliabilityFailureReason.CHANGE_CONFIDENCE_UNAVAILABLE,
            insufficientReason =
                ReliabilityFailureReason.CHANGE_CONFIDENCE_INSUFFICIENT
        )

    private fun confidenceFailure(
        confidence: ProviderConfidence,
        minimumConfidence: ProviderConfidence,
        unavailableReason: ReliabilityFailureReason,
        insufficientReason: ReliabilityFailureReason
    ): ReliabilityFailureReason? = when {
        // NONE counts as unavailable even when isKnown is true, so it never falls through to the
        // minimum comparison.
        !confidence.isKnown || confidence == ProviderConfidence.NONE ->
            unavailableReason
        confidence < minimumConfidence -> insufficientReason
        else -> null
    }
}

/**
 * Future tolerance is shared by fixes and snapshots, while the snapshot may be 2 s older than the
 * fix.
 */
private const val MAXIMUM_FUTURE_OFFSET_SECONDS = 1L
private const val MAXIMUM_LOCATION_AGE_SECONDS = 3L
private const val MAXIMUM_SNAPSHOT_AGE_SECONDS = 5L

private val MAXIMUM_SNAPSHOT_AGE = Duration.ofSeconds(MAXIMUM_SNAPSHOT_AGE_SECONDS)
private val MAXIMUM_LOCATION_AGE = Duration.ofSeconds(MAXIMUM_LOCATION_AGE_SECONDS)
private val RELIABILITY_MAXIMUM_FUTURE_OFFSET = Duration.ofSeconds(MAXIMUM_FUTURE_OFFSET_SECONDS)
