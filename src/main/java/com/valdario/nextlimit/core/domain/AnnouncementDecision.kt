package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement

/** Result of evaluating the current observation for an announcement. */
public sealed interface AnnouncementDecision {
    /** Observation skipped, optionally with the reliability failure that caused it. */
    public data class Skip(
        public val reason: AnnouncementSkipReason,
        public val reliabilityFailure: ReliabilityFailureReason? = null,
    ) : AnnouncementDecision

    /** The candidate is not announced yet. */
    public data class Wait(
        public val identity: AnnouncementIdentity,
        public val reason: AnnouncementWaitReason,
        public val distanceMeters: Double,
        public val targetLeadDistanceMeters: Double,
    ) : AnnouncementDecision

    /** An announcement to deliver together with its identity. */
    public data class Announce(
        public val announcement: Announcement,
        public val identity: AnnouncementIdentity,
        public val targetLeadDistanceMeters: Double,
    ) : AnnouncementDecision
}
