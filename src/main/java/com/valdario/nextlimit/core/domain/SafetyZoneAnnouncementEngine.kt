/*
 * Picks at most one nearby safety zone to announce at a time and tracks it under a single lock.
 * decide claims the nearest eligible zone within 500 m as activeZone and returns an announcement
 * for it. While a zone is claimed, later decide calls return None. revalidate checks that the
 * claim still holds before speaking, and complete releases it. complete marks the zone as done
 * unless the outcome was a retryable failure, and reset clears both the claim and the done set.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.UpcomingSafetyZone
import java.time.Instant

private const val ZONE_ENTRY_WARNING_METERS = 500.0

class SafetyZoneAnnouncementEngine(
    private val textFormatter: AnnouncementTextFormatter = AnnouncementTextFormatter()
) {
    private val stateLock = Any()
    /**
     * Ids here are never announced again until reset, and the set grows with each completed
     * outcome that is not a retryable failure.
     */
    private val completedZoneIds = mutableSetOf<String>()
    private var activeZone: UpcomingSafetyZone? = null

    fun decide(
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences,
        now: Instant
    ): SafetyZoneAnnouncementDecision = synchronized(stateLock) {
        // Only one zone can be in flight, and a provider that is not READY produces no new
        // announcement.
        if (activeZone != null || snapshot.providerHealth != ProviderHealth.READY) {
            return SafetyZoneAnnouncementDecision.None
        }
        // Example: with eligible zones at 320 m and 480 m, the 320 m zone is picked, while a zone
        // at 600 m is filtered out.
        val zone = snapshot.upcomingSafetyZones
            .filter { candidate ->
                candidate.id !in completedZoneIds &&
                    candidate.distanceMeters <= ZONE_ENTRY_WARNING_METERS &&
                    candidate.confidence.isKnown &&
                    candidate.confidence >= preferences.policy.minimumConfidence
            }
            .minByOrNull { it.distanceMeters }
            ?: return SafetyZoneAnnouncementDecision.None
        activeZone = zone
        SafetyZoneAnnouncementDecision.Announce(
            announcement = Announcement(
                id = "safety-zone:${zone.id}",
                text = textFormatter.formatSafetyZone(preferences.speechLanguage),
                createdAt = now
            ),
            zoneId = zone.id
        )
    }

    fun revalidate(
        zoneId: String,
        snapshot: SpeedLimitSnapshot,
        preferences: AnnouncementPreferences
    ): Boolean = synchronized(stateLock) {
        val claimed = activeZone ?: return false
        if (claimed.id != zoneId) return false
        val stillUpcoming = snapshot.upcomingSafetyZones.any { zone ->
            zone.id == claimed.id &&
                zone.distanceMeters <= ZONE_ENTRY_WARNING_METERS &&
                zone.confidence.isKnown &&
                zone.confidence >= preferences.policy.minimumConfidence
        }
        // A provider that is not READY does not withdraw an existing claim. Under READY, the claim
        // fails if the zone left the 500 m window or fell below the confidence minimum.
        stillUpcoming || snapshot.providerHealth != ProviderHealth.READY
    }

    fun complete(zoneId: String, outcome: AnnouncementOutcome): Boolean = synchronized(stateLock) {
        val claimed = activeZone ?: return false
        if (claimed.id != zoneId) return false
        activeZone = null
        // A retryable failure leaves the id out of completedZoneIds, so a later decide can claim
        // the same zone again.
        if (outcome != AnnouncementOutcome.RETRYABLE_FAILURE) {
            completedZoneIds += claimed.id
        }
        true
    }

    fun reset() = synchronized(stateLock) {
        completedZoneIds.clear()
        activeZone = null
    }
}
