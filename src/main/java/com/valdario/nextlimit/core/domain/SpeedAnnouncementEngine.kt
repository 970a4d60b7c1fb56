/*
 * Decides, for each snapshot, whether to announce the next speed-limit change, skip it or wait.
 * Under one lock, decide first records the current limit in the ledger. It then checks that the
 * change is known and ahead, reliable, allowed by the increase and reduction preferences, and
 * carries a route identity. Next come the duplicate and cancellation checks, and then the
 * cooldown, lead-distance and confirmation checks. Most skip branches also clear the pending
 * candidate. An Announce records a claim in the ledger, and callers later use revalidateClaim and
 * completeAnnouncement to settle that claim by its identity.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Instant

class SpeedAnnouncementEngine(
    private val reliabilityPolicy: ReliabilityPolicy = ReliabilityPolicy(),
    private val textFormatter: AnnouncementTextFormatter = AnnouncementTextFormatter()
) {
    /**
     * One lock guards the candidate tracker and the ledger, which decide, revalidateClaim,
     * completeAnnouncement and reset all share.
     */
    private val stateLock = Any()
    private val candidates = AnnouncementCandidateTracker()
    private val ledger = AnnouncementDeliveryLedger()
    /**
     * The validator reads the same ledger instance, so its eligibility check sees the claims made
     * by announce.
     */
    private val claimValidator = AnnouncementClaimValidator(reliabilityPolicy, ledger)

    fun decide(
        motion: VehicleMotion,
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
        now: Instant
    ): AnnouncementDecision = synchronized(stateLock) {
        val input = DecisionInput(motion, snapshot, preferences, now)

        // This runs before any early return, so the ledger sees the current limit even when no
        // change is upcoming.
        snapshot.currentSpeedLimit?.let { currentLimit: SpeedLimit ->
            ledger.observeCurrentLimit(currentLimit, now)
        }

        val upcomingChange = snapshot.nextChange
        if (upcomingChange == null) {
            // With no next change, the tracker either cancels the pending candidate as a route
            // change or simply forgets it.
            return if (candidates.cancelPendingIfRouteChanged(snapshot, now)) {
                AnnouncementDecision.Skip(AnnouncementSkipReason.ROUTE_CHANGED)
            } else {
                candidates.forgetPendingObservation()
                AnnouncementDecision.Skip(AnnouncementSkipReason.NO_UPCOMING_CHANGE)
            }
        }

        evaluateChange(input, upcomingChange)
    }

    fun completeAnnouncement(
        identity: AnnouncementIdentity,
        outcome: AnnouncementOutcome
    ): Boolean = synchronized(stateLock) {
        ledger.completeClaim(identity, outcome)
    }

    fun revalidateClaim(
        identity: AnnouncementIdentity,
        motion: VehicleMotion,
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
        now: Instant
    ): Boolean = synchronized(stateLock) {
        claimValidator.isEligible(identity, motion, snapshot, preferences, now)
    }

    /**
     * Clears both stores, so earlier claims and cancellations stop blocking repeats.
     */
    fun reset() = synchronized(stateLock) {
        candidates.reset()
        ledger.reset()
    }

    private fun evaluateChange(
        input: DecisionInput,
        change: SpeedLimitChange
    ): AnnouncementDecision {
        val currentLimit = input.snapshot.currentSpeedLimit
        val targetLimit = change.speedLimit
        return when {
            // Order matters: an unknown current limit is reported before an unknown target, and a
            // distance of 0 or less counts as already reached.
            currentLimit == null -> candidates.clearPendingAndSkip(
                AnnouncementSkipReason.UNKNOWN_CURRENT_LIMIT
            )
            targetLimit == null -> candidates.clearPendingAndSkip(
                AnnouncementSkipReason.UNKNOWN_TARGET_LIMIT
            )
            change.distanceMeters <= 0.0 -> candidates.clearPendingAndSkip(
                AnnouncementSkipReason.CHANGE_REACHED
            )
            else -> evaluateKnownChange(
                KnownChange(
                    input = input,
                    change = change,
                    currentLimit = currentLimit,
                    targetLimit = targetLimit
                )
            )
        }
    }

    private fun evaluateKnownChange(change: KnownChange): AnnouncementDecision =
        when (val reliability = reliabilityPolicy.assess(
            motion = change.input.motion,
            snapshot = change.input.snapshot,
            change = change.change,
            preferences = change.input.preferences,
            now = change.input.now
        )) {
            // Only Reliable proceeds. An Unreliable result carries its own reason into the skip.
            ReliabilityAssessment.Reliable -> evaluateDirection(change)
            is ReliabilityAssessment.Unreliable -> candidates.clearPendingAndSkip(
                AnnouncementSkipReason.UNRELIABLE,
                reliability.reason
            )
        }

    private fun evaluateDirection(change: KnownChange): AnnouncementDecision =
        when {
            // Sameness uses SpeedLimit equality, while direction compares kilometersPerHour. For
            // example, 90 to 70 with reductions disabled gives REDUCTION_DISABLED.
            change.targetLimit == change.currentLimit -> candidates.clearPendingAndSkip(
                AnnouncementSkipReason.SAME_LIMIT
            )
            change.targetLimit.kilometersPerHour < change.currentLimit.kilometersPerHour &&
                !change.input.preferences.policy.announceSpeedReductions ->
                candidates.clearPendingAndSkip(AnnouncementSkipReason.REDUCTION_DISABLED)
            change.targetLimit.kilometersPerHour > change.currentLimit.kilometersPerHour &&
                !change.input.preferences.policy.announceSpeedIncreases ->
                candidates.clearPendingAndSkip(AnnouncementSkipReason.INCREASE_DISABLED)
            else -> evaluateIdentity(change)
        }

    private fun evaluateIdentity(change: KnownChange): AnnouncementDecision {
        // A change without an identity cannot be deduplicated, so it is skipped and the pending
        // state is cleared.
        val identity = AnnouncementIdentity.from(change.input.snapshot, change.change) ?: run {
            return candidates.clearPendingAndSkip(AnnouncementSkipReason.MISSING_ROUTE_IDENTITY)
        }
        // The tracker receives the new identity before the ledger and cancellation checks run.
        candidates.discardChangedPendingIdentity(identity, change.input.now)
        return evaluateIdentifiedChange(IdentifiedChange(change, identity))
    }

    private fun evaluateIdentifiedChange(change: IdentifiedChange): AnnouncementDecision {
        // The lead distance is computed from the current speed and both limits before any check,
        // so Wait decisions can report it.
        val targetLeadDistanceMeters = change.known.input.preferences.policy
            .targetLeadDistanceMeters(
                speedMetersPerSecond = change.known.input.motion.speedMetersPerSecond,
                currentLimit = change.known.currentLimit,
                nextLimit = change.known.targetLimit
            )

        // Both of these skips return before observeCandidate, so they add no confirmation
        // progress.
        if (ledger.wasAlreadyAnnounced(change.identity, change.known.input.now)) {
            return AnnouncementDecision.Skip(AnnouncementSkipReason.ALREADY_ANNOUNCED)
        }
        if (candidates.wasCancelled(change.identity, change.known.input.now)) {
            return AnnouncementDecision.Skip(AnnouncementSkipReason.CANCELLED_CANDIDATE)
        }

        // The candidate is observed even when the result will be Wait, so confirmation can build
        // up during cooldown or while outside the lead window.
        val isConfirmed = candidates.observeCandidate(
            identity = change.identity,
            distanceMeters = change.known.change.distanceMeters,
            observedAt = change.known.input.snapshot.observedAt,
            speedMetersPerSecond = change.known.input.motion.speedMetersPerSecond
        )

        // Wait reasons are ranked: cooldown first, then distance, then confirmation. For example,
        // with no cooldown, a change at 450 m against a 300 m lead distance waits as
        // OUTSIDE_LEAD_WINDOW even if it is confirmed.
        val waitReason = when {
            ledger.isAnnouncementWindowBlocked(change.known.input.now, change.known.input.preferences.cooldown) -> {
                AnnouncementWaitReason.COOLDOWN
            }
            change.known.change.distanceMeters > targetLeadDistanceMeters -> {
                AnnouncementWaitReason.OUTSIDE_LEAD_WINDOW
            }
            !isConfirmed -> AnnouncementWaitReason.CONFIRMING_CANDIDATE
            else -> null
        }
        if (waitReason != null) {
            return AnnouncementDecision.Wait(
                identity = change.identity,
                reason = waitReason,
                distanceMeters = change.known.change.distanceMeters,
                targetLeadDistanceMeters = targetLeadDistanceMeters
            )
        }

        return announce(change, targetLeadDistanceMeters)
    }

    private fun announce(
        change: IdentifiedChange,
        targetLeadDistanceMeters: Double
    ): AnnouncementDecision.Announce {
        val formatted = textFormatter.format(
            targetSpeedLimit = change.known.targetLimit,
            distanceMeters = change.known.change.distanceMeters,
            style = change.known.input.preferences.speechStyle,
            language = change.known.input.preferences.speechLanguage
        )
        // The id is the identity's stableId, and the distance comes from the formatter output
        // rather than the raw change distance.
        val announcement = Announcement(
            id = change.identity.stableId,
            text = formatted.text,
            createdAt = change.known.input.now,
            targetSpeedLimit = change.known.targetLimit,
            distanceMeters = formatted.distanceMeters
        )
        // The claim is recorded before returning, and revalidateClaim and completeAnnouncement
        // look it up by this identity.
        ledger.claim(
            identity = change.identity,
            now = change.known.input.now,
            distanceMeters = change.known.change.distanceMeters,
            observedAt = change.known.input.snapshot.observedAt
        )
        // The pending observation is dropped once the change is claimed, so the next candidate
        // starts confirmation afresh.
        candidates.forgetPendingObservation()
        return AnnouncementDecision.Announce(
            announcement = announcement,
            identity = change.identity,
            targetLeadDistanceMeters = targetLeadDistanceMeters
        )
    }

}
