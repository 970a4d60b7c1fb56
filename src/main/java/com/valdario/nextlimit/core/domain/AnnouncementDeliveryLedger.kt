/*
 * Keeps track of which speed-limit change announcements have been delivered, and decides whether a
 * new one may start. A caller checks wasAlreadyAnnounced and isAnnouncementWindowBlocked, then
 * claims an identity. While the claim is open, the caller can check that it is still fresh or that
 * progress toward the change is plausible. Finally the caller completes the claim with an outcome.
 * Only one claim can be active at a time. Completed or discarded claims join the announced list
 * and start the cooldown, while retryable failures only release the claim.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeedLimit
import java.time.Duration
import java.time.Instant

/**
 * Once an unanchored change's target limit has been observed as current, the change is forgotten
 * after this many seconds, so the same limit can be announced again.
 */
private const val UNANCHORED_REUSE_DELAY_SECONDS = 30L
/**
 * A claim whose observation has not changed stays valid for at most this many seconds after it was
 * claimed.
 */
private const val MAXIMUM_UNCHANGED_CLAIM_AGE_SECONDS = 15L

private val unanchoredReuseDelay: Duration = Duration.ofSeconds(UNANCHORED_REUSE_DELAY_SECONDS)
private val maximumUnchangedClaimAge: Duration = Duration.ofSeconds(MAXIMUM_UNCHANGED_CLAIM_AGE_SECONDS)


internal class AnnouncementDeliveryLedger {
    private val announcedChanges = mutableListOf<AnnouncedChange>()
    private var activeClaim: AnnouncementClaim? = null
    private var lastAnnouncementAt: Instant? = null

    fun reset() {
        announcedChanges.clear()
        activeClaim = null
        lastAnnouncementAt = null
    }

    // Prunes unanchored entries that are past their reuse delay first, so they no longer count as
    // duplicates. The active claim counts as a duplicate too.
    fun wasAlreadyAnnounced(identity: AnnouncementIdentity, now: Instant): Boolean {
        discardReusableUnanchoredChanges(now)
        return activeClaim?.identity?.isDuplicateOf(identity) == true ||
            announcedChanges.any { it.identity.isDuplicateOf(identity) }
    }

    // Any active claim blocks. Otherwise the window is blocked only while less than cooldown has
    // passed since the last recorded claim time. For example, last at 10:00:00 with a 20s cooldown
    // gives true at 10:00:15. A now earlier than the previous time also gives true.
    fun isAnnouncementWindowBlocked(now: Instant, cooldown: Duration): Boolean {
        if (activeClaim != null) return true
        val previous = lastAnnouncementAt ?: return false
        return Duration.between(previous, now) < cooldown
    }

    fun claim(identity: AnnouncementIdentity, now: Instant, distanceMeters: Double, observedAt: Instant) {
        // A second claim before completeClaim throws IllegalStateException.
        check(activeClaim == null) { "An announcement claim is already active" }
        activeClaim = AnnouncementClaim(identity, now, distanceMeters, observedAt)
    }

    fun isClaimed(identity: AnnouncementIdentity): Boolean = activeClaim?.identity?.matches(identity) == true

    /**
     * Whether the active claim matches [identity] and is not older than the maximum unchanged
     * claim age.
     */
    fun claimIsFresh(identity: AnnouncementIdentity, now: Instant): Boolean {
        val claim = activeClaim ?: return false
        if (!claim.identity.matches(identity)) return false
        val claimAge = Duration.between(claim.claimedAt, now)
        // A claim time later than now counts as not fresh.
        return !claimAge.isNegative && claimAge <= maximumUnchangedClaimAge
    }

    fun claimProgressIsPlausible(
        identity: AnnouncementIdentity,
        distanceMeters: Double,
        observedAt: Instant,
        speedMetersPerSecond: Double,
        now: Instant
    ): Boolean {
        val claim = activeClaim ?: return false
        if (!claim.identity.matches(identity)) return false
        // Exact equality on both values, so any new reading goes through the progress bounds
        // instead.
        if (observedAt == claim.observedAt && distanceMeters == claim.distanceMeters) {
            // Unchanged observation: the claim stays valid only within its maximum age.
            val claimAge = Duration.between(claim.claimedAt, now)
            return !claimAge.isNegative && claimAge <= maximumUnchangedClaimAge
        }

        val elapsed = Duration.between(claim.observedAt, observedAt)
        val movedMeters = claim.distanceMeters - distanceMeters
        val elapsedSeconds = elapsed.toSecondsDouble()
        // movedMeters is how much the distance dropped since the claimed observation. It must lie
        // between a speed-scaled lower bound, floored at a fixed minimum, and a speed-scaled upper
        // bound plus a tolerance. Time must also have moved forward.
        val minimumMeters = (speedMetersPerSecond * elapsedSeconds * MINIMUM_PROGRESS_SPEED_FACTOR)
            .coerceAtLeast(MINIMUM_DISTANCE_PROGRESS_METERS)
        val maximumMeters = speedMetersPerSecond * elapsedSeconds * MAXIMUM_PROGRESS_SPEED_FACTOR +
            MAXIMUM_PROGRESS_TOLERANCE_METERS

        return !elapsed.isNegative &&
            !elapsed.isZero &&
            movedMeters >= minimumMeters &&
            movedMeters <= maximumMeters
    }

    fun completeClaim(identity: AnnouncementIdentity, outcome: AnnouncementOutcome): Boolean {
        val claim = activeClaim ?: return false
        if (!claim.identity.matches(identity)) return false
        when (outcome) {
            AnnouncementOutcome.COMPLETED,
            AnnouncementOutcome.DISCARDED -> {
                // Discarded announcements are recorded as well, so they are not retried.
                announcedChanges += AnnouncedChange(claim.identity)
                // The cooldown is measured from when the claim was made, not from completion.
                lastAnnouncementAt = claim.claimedAt
            }

            // Not recorded, so the same identity can be claimed again.
            AnnouncementOutcome.RETRYABLE_FAILURE -> Unit
        }
        activeClaim = null
        // Returns false and changes nothing when there is no claim or the identity differs.
        return true
    }

    fun observeCurrentLimit(currentLimit: SpeedLimit, now: Instant) {
        // passedAt is set only the first time the target limit is seen, so later observations do
        // not restart the delay.
        announcedChanges.forEach { announced ->
            if (!announced.identity.hasPhysicalAnchor &&
                announced.identity.targetSpeedLimit == currentLimit &&
                announced.passedAt == null
            ) {
                // The reuse delay of an unanchored change starts once its target limit is observed.
                announced.passedAt = now
            }
        }
    }

    private fun discardReusableUnanchoredChanges(now: Instant) {
        // Anchored entries are never removed here; only reset clears them.
        announcedChanges.removeAll { announced ->
            announced.identity.hasPhysicalAnchor == false &&
                announced.passedAt?.let { Duration.between(it, now) >= unanchoredReuseDelay } == true
        }
    }

    // && binds tighter than ||, so this is a match, or both identities unanchored with the same
    // target limit.
    private fun AnnouncementIdentity.isDuplicateOf(other: AnnouncementIdentity): Boolean =
        matches(other) || !hasPhysicalAnchor && !other.hasPhysicalAnchor &&
            targetSpeedLimit == other.targetSpeedLimit

    // passedAt stays null until observeCurrentLimit sees this change's target limit.
    private data class AnnouncedChange(
        val identity: AnnouncementIdentity,
        var passedAt: Instant? = null
    )

    private data class AnnouncementClaim(
        val identity: AnnouncementIdentity,
        val claimedAt: Instant,
        val distanceMeters: Double,
        val observedAt: Instant
    )
}
