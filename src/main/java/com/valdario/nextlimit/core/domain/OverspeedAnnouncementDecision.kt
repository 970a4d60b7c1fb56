/*
 * Defines the result of deciding on an overspeed warning: either an announcement tied to a claim
 * id, or nothing.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement

sealed interface OverspeedAnnouncementDecision {
    data class Announce(
        val announcement: Announcement,
        val claimId: Long,
    ) : OverspeedAnnouncementDecision

    data object None : OverspeedAnnouncementDecision
}
