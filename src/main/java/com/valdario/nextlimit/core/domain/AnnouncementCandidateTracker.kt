/*
 * Confirms announcement candidates across successive observations and keeps recently cancelled
 * identities so they can be checked for repeats. observeCandidate stores the first sighting of an
 * identity. It returns true only on a later sighting of the same observation whose elapsed time
 * and distance progress fit the reported speed. When the pending identity changes, or the
 * snapshot's route no longer matches it, the pending candidate moves into the cancelled list with
 * a timestamp. wasCancelled prunes expired entries before it matches.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Duration
import java.time.Instant

/**
 * Owns short-lived candidate state used to confirm observations and suppress duplicates.
 *
 * Cancelled identities are retained temporarily so they are not announced again.
 */
internal class AnnouncementCandidateTracker {
    /**
     * At most one candidate is pending, and it is always the most recent sample that
     * observeCandidate or a cancellation left behind.
     */
    private var pendingAnnouncement: PendingAnnouncement? = null
    /**
     * Entries stay until wasCancelled prunes those older than cancelledCandidateRetention; reset
     * also clears them.
     */
    private val cancelledCandidates = mutableListOf<CancelledCandidate>()

    fun reset() {
        cancelledCandidates.clear()
        pendingAnnouncement = null
    }

    /**
     * Drops the pending candidate without recording it as cancelled, so a later reappearance is
     * not suppressed.
     */
    fun clearPendingAndSkip(
        reason: AnnouncementSkipReason,
        reliabilityFailure: ReliabilityFailureReason? = null,
    ): AnnouncementDecision.Skip {
        pendingAnnouncement = null
        return AnnouncementDecision.Skip(reason, reliabilityFailure)
    }

    fun forgetPendingObservation() {
        pendingAnnouncement = null
    }

    /**
     * A pending candidate that is still the same observation is kept; only a different identity
     * cancels it.
     */
    fun discardChangedPendingIdentity(
        identity: AnnouncementIdentity,
        now: Instant,
    ) {
        val pending = pendingAnnouncement ?: return
        if (!pending.identity.isSameObservationAs(identity)) {
            cancelledCandidates += CancelledCandidate(pending.identity, now)
            pendingAnnouncement = null
        }
    }

    fun observeCandidate(
        identity: AnnouncementIdentity,
        distanceMeters: Double,
        observedAt: Instant,
        speedMetersPerSecond: Double,
    ): Boolean {
        val pending = pendingAnnouncement
        if (pending == null || !pending.identity.isSameObservationAs(identity)) {
            pendingAnnouncement = PendingAnnouncement(identity, distanceMeters, observedAt)
            return false
        }

        // Example: at 20 m/s over 1 s the distance must shrink by 5 to 50 m (20×1×0.25 and
        // 20×1×1.5+20). At 0 m/s the range is 0.5 to 20 m.
        val elapsed = Duration.between(pending.observedAt, observedAt)
        val progressMeters = pending.distanceMeters - distanceMeters
        val elapsedSeconds = elapsed.toSecondsDouble()
        val minimumProgressMeters =
            (speedMetersPerSecond * elapsedSeconds * MINIMUM_PROGRESS_SPEED_FACTOR)
                .coerceAtLeast(MINIMUM_DISTANCE_PROGRESS_METERS)
        val maximumProgressMeters =
            speedMetersPerSecond * elapsedSeconds * MAXIMUM_PROGRESS_SPEED_FACTOR +
                MAXIMUM_PROGRESS_TOLERANCE_METERS
        val isCoherent =
            elapsed in minimumConfirmationInterval..maximumConfirmationInterval &&
                progressMeters in minimumProgressMeters..maximumProgressMeters
        // The newest sample replaces the pending one even when the check fails, so the next
        // confirmation is measured from here.
        pendingAnnouncement = PendingAnnouncement(identity, distanceMeters, observedAt)
        return isCoherent
    }

    fun wasCancelled(
        identity: AnnouncementIdentity,
        now: Instant,
    ): Boolean {
        // Pruning happens only here, so the list grows until the next lookup.
        cancelledCandidates.removeAll { candidate ->
            Duration.between(candidate.cancelledAt, now) >= cancelledCandidateRetention
        }
        return cancelledCandidates.any { candidate -> candidate.identity.matches(identity) }
    }

    fun cancelPendingIfRouteChanged(
        snapshot: SpeedLimitSnapshot,
        now: Instant,
    ): Boolean {
        // A snapshot with no road position counts as a route change, so the pending candidate is
        // cancelled.
        val pending =
            pendingAnnouncement
                ?.takeUnless { pending ->
                    snapshot.roadPosition?.let(pending.identity::matchesRoute) == true
                }
                ?: return false
        cancelledCandidates += CancelledCandidate(pending.identity, now)
        pendingAnnouncement = null
        return true
    }

    private data class PendingAnnouncement(
        val identity: AnnouncementIdentity,
        val distanceMeters: Double,
        val observedAt: Instant,
    )

    private data class CancelledCandidate(
        val identity: AnnouncementIdentity,
        val cancelledAt: Instant,
    )
}
