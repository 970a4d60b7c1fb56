/*
 * Tracks reliable speed-limit readings until one is confirmed as the stable limit, then queues a
 * zone-change or periodic reminder event for speech. Callers pass snapshots to observe or decide.
 * decide hands out at most one claim at a time, which the caller revalidates before speaking and
 * then completes with an outcome. Completing restarts the reminder clock or, after a retryable
 * failure, requeues the event if the limit has not moved. One lock guards all mutable state, and
 * reset clears it.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Duration
import java.time.Instant

/**
 * Decides when the current speed-limit zone should be spoken.
 *
 * A newly observed limit only becomes the stable limit after it has been seen
 * reliably [requiredObservations] times.
 */
class CurrentSpeedLimitAnnouncementEngine(
    private val textFormatter: AnnouncementTextFormatter = AnnouncementTextFormatter(),
    private val requiredObservations: Int = DEFAULT_REQUIRED_OBSERVATIONS,
) {
    /**
     * Every public method takes this lock; the private helpers assume it is already held.
     */
    private val stateLock = Any()
    /**
     * Limit seen but not yet confirmed. It is dropped whenever a reading is unreliable or matches
     * the stable limit.
     */
    private var candidate: Candidate? = null
    private var stableLimit: SpeedLimit? = null
    /**
     * Start of the reminder interval. It is set when a limit becomes stable and when a claim is
     * completed or discarded.
     */
    private var reminderReferenceAt: Instant? = null
    /**
     * Holds at most one queued event, and a newer zone change overwrites it.
     */
    private var pending: PendingAnnouncement? = null
    /**
     * Non-null from an Announce decision until complete; while set it blocks new claims and
     * reminder scheduling.
     */
    private var activeClaim: ActiveClaim? = null
    /**
     * Incremented before use, so the first claim id is 1.
     */
    private var nextClaimId: Long = 0L

    init {
        // With the default of 1, the first reliable reading of a new limit becomes stable at once.
        require(requiredObservations > 0) { "requiredObservations must be positive" }
    }

    fun observe(
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
        now: Instant,
    ) {
        synchronized(stateLock) {
            observeLocked(snapshot, preferences, now)
        }
    }

    /**
     * Turns the pending event into a claimed announcement when no claim is
     * active and the event still matches the stable limit.
     */
    fun decide(
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
        now: Instant,
    ): CurrentSpeedLimitAnnouncementDecision = synchronized(stateLock) {
        // Observing first lets a snapshot that confirms a new limit be announced in the same call.
        observeLocked(snapshot, preferences, now)
        val event = pending
            ?: return CurrentSpeedLimitAnnouncementDecision.None
        // While a claim is out, the pending event is left in place for a later call rather than
        // dropped.
        if (activeClaim != null || stableLimit != event.speedLimit) {
            return CurrentSpeedLimitAnnouncementDecision.None
        }
        // For a 50 km/h limit and claim 3, the id built below is "current-speed-limit:50:3".
        nextClaimId++
        val claim = ActiveClaim(nextClaimId, event, now)
        activeClaim = claim
        pending = null
        return CurrentSpeedLimitAnnouncementDecision.Announce(
            announcement = Announcement(
                id = "current-speed-limit:${event.speedLimit.kilometersPerHour}:${claim.id}",
                text = textFormatter.formatCurrent(
                    speedLimit = event.speedLimit,
                    language = preferences.speechLanguage,
                ),
                createdAt = now,
                targetSpeedLimit = event.speedLimit,
            ),
            claimId = claim.id,
        )
    }

    /**
     * Checks whether the active claim with [claimId] may still be spoken.
     */
    fun revalidate(
        claimId: Long,
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
    ): Boolean = synchronized(stateLock) {
        // An unknown or already completed id is rejected.
        val claim = activeClaim?.takeIf { it.id == claimId } ?: return false
        // A claim is only withdrawn when the stable limit moved on since it was made and the given
        // snapshot is itself reliable. An unreliable snapshot leaves the claim standing.
        val changedBeforeSpeech = stableLimit != claim.event.speedLimit &&
            reliableCurrentLimit(snapshot, preferences) != null
        if (changedBeforeSpeech) return false
        // A reminder is also withdrawn if reminders were turned off after the claim; a zone change
        // is not.
        claim.event.kind != AnnouncementKind.REMINDER ||
            preferences.policy.currentSpeedLimitReminderEnabled
    }

    /**
     * Completes the active claim; a claim id that is no longer active is
     * ignored.
     */
    fun complete(claimId: Long, outcome: AnnouncementOutcome): Boolean =
        synchronized(stateLock) {
            val claim = activeClaim?.takeIf { it.id == claimId } ?: return false
            activeClaim = null
            when (outcome) {
                AnnouncementOutcome.COMPLETED,
                AnnouncementOutcome.DISCARDED,
                -> {
                    // Both outcomes restart the reminder interval from the claim time, not the
                    // completion time.
                    reminderReferenceAt = claim.createdAt
                }
                AnnouncementOutcome.RETRYABLE_FAILURE -> {
                    // Requeue only if the limit has not changed; otherwise the newer state already
                    // decides what is pending.
                    if (stableLimit == claim.event.speedLimit) {
                        pending = claim.event
                    }
                }
            }
            return true
        }

    fun reset() {
        synchronized(stateLock) {
            candidate = null
            stableLimit = null
            reminderReferenceAt = null
            pending = null
            activeClaim = null
            nextClaimId = 0L
        }
    }

    private fun observeLocked(
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
        now: Instant,
    ) {
        // An unreliable reading breaks a run of confirmations, so the count restarts at 1 next
        // time.
        val observedLimit = reliableCurrentLimit(snapshot, preferences)
        if (observedLimit == null) {
            candidate = null
            return
        }
        confirmStableLimit(
            observedLimit = observedLimit,
            observedAt = snapshot.observedAt,
            preferences = preferences,
            now = now,
        )
        // Runs after confirmation, so a limit that just became stable has reminderReferenceAt
        // equal to now and is not reminded immediately.
        scheduleReminderIfDue(preferences, now)
    }

    private fun confirmStableLimit(
        observedLimit: SpeedLimit,
        observedAt: Instant,
        preferences: AnnouncementPreferences,
        now: Instant,
    ) {
        // Seeing the stable limit again cancels any change in progress.
        if (observedLimit == stableLimit) {
            candidate = null
            return
        }

        val currentCandidate = candidate
        val nextCandidate = when {
            // Only a strictly later observation time counts, so the same snapshot passed to
            // observe and then decide adds one observation, not two.
            currentCandidate != null &&
                currentCandidate.speedLimit == observedLimit &&
                observedAt.isAfter(currentCandidate.observedAt) ->
                currentCandidate.copy(
                    observations = currentCandidate.observations + 1,
                    observedAt = observedAt,
                )

            // Same limit with an equal or earlier time keeps the count unchanged; a different
            // limit or no candidate starts again at 1.
            currentCandidate?.speedLimit == observedLimit ->
                currentCandidate

            else ->
                Candidate(
                    speedLimit = observedLimit,
                    observations = 1,
                    observedAt = observedAt,
                )
        }
        candidate = nextCandidate
        // With requiredObservations 3, readings of 80 at three increasing times give counts 1, 2,
        // 3, and the third makes 80 stable.
        if (nextCandidate != null && nextCandidate.observations >= requiredObservations) {
            val previousLimit = stableLimit
            stableLimit = nextCandidate.speedLimit
            reminderReferenceAt = now
            candidate = null
            // The first stable limit is always announced. Later changes depend on the increase and
            // reduction preferences, and a suppressed change clears any pending event.
            pending = if (previousLimit == null ||
                preferences.shouldAnnounceTransition(
                    previousLimit = previousLimit,
                    currentLimit = nextCandidate.speedLimit,
                )
            ) {
                PendingAnnouncement(
                    speedLimit = nextCandidate.speedLimit,
                    kind = AnnouncementKind.ZONE_CHANGE,
                )
            } else {
                null
            }
        }
    }

    private fun scheduleReminderIfDue(
        preferences: AnnouncementPreferences,
        now: Instant,
    ) {
        // Turning reminders off drops a queued reminder but keeps a queued zone change.
        if (!preferences.policy.currentSpeedLimitReminderEnabled) {
            if (pending?.kind == AnnouncementKind.REMINDER) {
                pending = null
            }
            return
        }
        val currentLimit = stableLimit
        val reference = reminderReferenceAt
        if (currentLimit == null || reference == null) return
        // Negative when now is earlier than the reference; no reminder is scheduled then.
        val elapsed = Duration.between(reference, now)
        // With a 5-minute interval, a reference at t and now at t plus 6 minutes makes the
        // reminder due.
        val reminderInterval = Duration.ofMinutes(
            preferences.policy.currentSpeedLimitReminderIntervalMinutes.toLong()
        )
        if (!elapsed.isNegative &&
            elapsed >= reminderInterval &&
            activeClaim == null &&
            pending == null
        ) {
            pending = PendingAnnouncement(
                speedLimit = currentLimit,
                kind = AnnouncementKind.REMINDER,
            )
        }
    }

    private fun reliableCurrentLimit(
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
    ): SpeedLimit? {
        val limit = snapshot.currentSpeedLimit ?: return null
        // The per-limit confidence is used only when known and above zero; otherwise the
        // snapshot-wide confidence applies.
        val limitConfidence = snapshot.currentSpeedLimitConfidence
            .takeIf { it.isKnown && it.value > 0.0 }
            ?: snapshot.confidence
        // A last-known limit is rejected even at high confidence, as is any reading from a
        // provider that is not READY.
        val reliable = !snapshot.currentSpeedLimitIsLastKnown &&
            snapshot.providerHealth == ProviderHealth.READY &&
            limitConfidence >= preferences.policy.minimumConfidence
        return limit.takeIf { reliable }
    }

    private data class Candidate(
        val speedLimit: SpeedLimit,
        val observations: Int,
        val observedAt: Instant,
    )

    private data class PendingAnnouncement(
        val speedLimit: SpeedLimit,
        val kind: AnnouncementKind,
    )

    private data class ActiveClaim(
        val id: Long,
        val event: PendingAnnouncement,
        val createdAt: Instant,
    )

    private enum class AnnouncementKind {
        ZONE_CHANGE,
        REMINDER,
    }

    private companion object {
        const val DEFAULT_REQUIRED_OBSERVATIONS: Int = 1
    }
}
