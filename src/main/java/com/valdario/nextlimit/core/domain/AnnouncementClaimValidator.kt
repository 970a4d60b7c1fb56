/*
 * Re-checks a claimed announcement against the latest snapshot and returns false at the first
 * condition that fails. The ledger must still hold the claim, and the current limit must differ
 * from the identity's target. Without an upcoming change, a compatible route and a fresh claim are
 * enough. With a change, the snapshot must yield the same observation, and when the current limit
 * is known, the reliability policy and the ledger's progress check must both pass.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Instant

/**
 * Revalidates a claimed announcement against the latest snapshot.
 */
internal class AnnouncementClaimValidator(
    private val reliabilityPolicy: ReliabilityPolicy,
    private val ledger: AnnouncementDeliveryLedger,
) {
    fun isEligible(
        identity: AnnouncementIdentity,
        motion: VehicleMotion,
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
        now: Instant,
    ): Boolean {
        val change = snapshot.nextChange
        val currentLimit = snapshot.currentSpeedLimit
        if (!ledger.isClaimed(identity)) {
            return false
        }
        if (currentLimit == identity.targetSpeedLimit) {
            return false
        }
        // Unlike the tracker, a missing road position here counts as compatible.
        if (change == null) {
            val routeStillCompatible =
                snapshot.roadPosition == null ||
                    identity.matchesRoute(snapshot.roadPosition)
            return routeStillCompatible && ledger.claimIsFresh(identity, now)
        }

        val targetLimit = change.speedLimit ?: return false
        val currentIdentity = AnnouncementIdentity.from(snapshot, change) ?: return false
        if (!identity.isSameObservationAs(currentIdentity)) {
            return false
        }
        // When the current limit is unknown, the direction preferences and reliability checks are
        // skipped.
        if (currentLimit == null) {
            return ledger.claimIsFresh(identity, now)
        }

        val reliability =
            reliabilityPolicy.assess(
                motion = motion,
                snapshot = snapshot,
                change = change,
                preferences = preferences,
                now = now,
            )
        // The ledger's progress check runs only when the earlier conditions hold, because &&
        // short-circuits.
        return change.distanceMeters > 0.0 &&
            directionIsEnabled(currentLimit, targetLimit, preferences) &&
            reliability == ReliabilityAssessment.Reliable &&
            ledger.claimProgressIsPlausible(
                identity = identity,
                distanceMeters = change.distanceMeters,
                observedAt = snapshot.observedAt,
                speedMetersPerSecond = motion.speedMetersPerSecond,
                now = now,
            )
    }

    private fun directionIsEnabled(
        currentLimit: SpeedLimit,
        targetLimit: SpeedLimit,
        preferences: AnnouncementPreferences,
    ): Boolean =
        when {
            targetLimit == currentLimit -> false
            // Example: going from 50 to 30 km/h reads announceSpeedReductions; going from 30 to 50
            // km/h reads announceSpeedIncreases.
            targetLimit.kilometersPerHour < currentLimit.kilometersPerHour ->
                preferences.policy.announceSpeedReductions
            else ->
                preferences.policy.announceSpeedIncreases
        }
}
