/*
 * Outcome of deciding about the current limit: either an announcement with its claim id, or None.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement

sealed interface CurrentSpeedLimitAnnouncementDecision {
    data class Announce(
        val announcement: Announcement,
        val claimId: Long,
    ) : CurrentSpeedLimitAnnouncementDecision

    data object None : CurrentSpeedLimitAnnouncementDecision
}
