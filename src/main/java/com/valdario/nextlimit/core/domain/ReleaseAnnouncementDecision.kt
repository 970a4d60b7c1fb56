/*
 * Defines the result of deciding on a release announcement: either an announcement with its
 * identity, or nothing.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement

sealed interface ReleaseAnnouncementDecision {
    data class Announce(
        val announcement: Announcement,
        val identity: AnnouncementIdentity,
    ) : ReleaseAnnouncementDecision

    data object None : ReleaseAnnouncementDecision
}
