/*
 * Result of a safety-zone announcement check: None, or Announce with the announcement and its zone
 * id.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement

sealed interface SafetyZoneAnnouncementDecision {
    data object None : SafetyZoneAnnouncementDecision
    data class Announce(
        val announcement: Announcement,
        val zoneId: String
    ) : SafetyZoneAnnouncementDecision
}
