/*
 * Turns a snapshot that advises releasing now into at most one spoken release prompt per
 * announcement identity. decide returns None unless the provider is READY and both snapshot and
 * next-change confidence reach 0.7. It also returns None when the identity is already claimed or
 * delivered; otherwise it claims the identity and returns Announce. Callers then use revalidate
 * before speaking and report the result through complete, which clears the claim. Every method
 * works on the shared claim and delivered list under one lock, and reset empties both.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DecelerationAdvice
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Instant

/**
 * Generates release prompts when the snapshot advises releasing now.
 *
 * Keeps at most one active claim and never announces an identity that was already delivered.
 */
class ReleaseAnnouncementEngine(
    private val textFormatter: AnnouncementTextFormatter = AnnouncementTextFormatter()
) {
    /**
     * Each public method synchronizes on this lock, so checking for duplicates and setting the
     * claim happen as one step.
     */
    private val stateLock = Any()
    private val delivered = mutableListOf<AnnouncementIdentity>()
    private var activeClaim: AnnouncementIdentity? = null

    fun decide(
        snapshot: SpeedLimitSnapshot,
        language: SpeechLanguage,
        now: Instant
    ): ReleaseAnnouncementDecision = synchronized(stateLock) {
        if (snapshot.decelerationAdvice != DecelerationAdvice.ReleaseNow) {
            return ReleaseAnnouncementDecision.None
        }
        if (
            snapshot.providerHealth != ProviderHealth.READY ||
            snapshot.confidence.value < MINIMUM_CONFIDENCE
        ) return ReleaseAnnouncementDecision.None
        val change = snapshot.nextChange ?: return ReleaseAnnouncementDecision.None
        // Only change confidence must be known here; the snapshot check above compares its value
        // alone.
        if (!change.confidence.isKnown || change.confidence.value < MINIMUM_CONFIDENCE) {
            return ReleaseAnnouncementDecision.None
        }
        // A snapshot and change that yield no identity cannot be tracked for duplicates, so
        // nothing is announced.
        val identity = AnnouncementIdentity.from(snapshot, change)
            ?: return ReleaseAnnouncementDecision.None
        if (
            activeClaim?.matches(identity) == true ||
            delivered.any { it.matches(identity) }
        ) return ReleaseAnnouncementDecision.None

        val text = textFormatter.formatRelease(
            targetSpeedLimit = identity.targetSpeedLimit,
            distanceMeters = change.distanceMeters,
            language = language
        )
        // The claim is set only after the text is formatted, so a formatter exception leaves no
        // claim behind.
        activeClaim = identity
        return ReleaseAnnouncementDecision.Announce(
            announcement = Announcement(
                id = "release:${identity.stableId}",
                text = text.text,
                createdAt = now,
                targetSpeedLimit = change.speedLimit,
                distanceMeters = text.distanceMeters
            ),
            identity = identity
        )
    }

    fun revalidate(
        identity: AnnouncementIdentity,
        snapshot: SpeedLimitSnapshot
    ): Boolean = synchronized(stateLock) {
        if (snapshot.decelerationAdvice != DecelerationAdvice.ReleaseNow) return false
        val current = AnnouncementIdentity.from(
            snapshot,
            snapshot.nextChange ?: return false
        ) ?: return false
        // True only while this identity is still the active claim and the current snapshot still
        // produces a matching identity.
        activeClaim?.matches(identity) == true && current.matches(identity)
    }

    fun complete(
        identity: AnnouncementIdentity,
        outcome: AnnouncementOutcome
    ): Boolean = synchronized(stateLock) {
        // A call with an identity that does not match the active claim returns false and changes
        // nothing.
        val active = activeClaim?.takeIf { it.matches(identity) } ?: return false
        // A retryable failure drops the claim without recording delivery, so a later decide can
        // announce the same identity again.
        if (outcome != AnnouncementOutcome.RETRYABLE_FAILURE) {
            delivered.add(active)
        }
        activeClaim = null
        true
    }

    fun reset() = synchronized(stateLock) {
        delivered.clear()
        activeClaim = null
    }

    private companion object {
        const val MINIMUM_CONFIDENCE = 0.7
    }
}
