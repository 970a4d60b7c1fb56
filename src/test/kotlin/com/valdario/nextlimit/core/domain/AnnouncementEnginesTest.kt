/*
 * Exercises the five announcement engines with hand-built snapshots and motions on a fixed clock.
 * Each test calls decide at successive seconds and asserts the decision type and its reason.
 * Engines keep state between calls: sightings awaiting confirmation, cooldowns, claims closed
 * through completeAnnouncement or complete, and overspeed episodes. The order and spacing of the
 * calls in each test are therefore part of what is checked. By default the snapshot is a 50 limit
 * with a change to 30 at 100 m on one segment, and motion is 15 m/s.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.AnnouncementPolicy
import com.valdario.nextlimit.core.model.DecelerationAdvice
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.RoadPosition
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.UpcomingSafetyZone
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The announcement rules a drive rests on, grouped by engine. */
class AnnouncementEnginesTest {
    /**
     * Every time in the tests is an offset in seconds from this instant, taken through at().
     */
    private val start = Instant.parse("2026-01-01T10:00:00Z")
    private val road = RoadPosition(segmentId = "way:1:0:f", roadName = "Rue des Tilleuls")
    /**
     * Used for every confidence in the snapshot, so confidence never blocks a decision here.
     */
    private val confident = ProviderConfidence(0.9)

    private fun at(seconds: Long): Instant = start.plusSeconds(seconds)

    /**
     * With next = null the snapshot has no upcoming change. The change's segment and the road
     * position both follow segment, so a new segment reads as a different change.
     */
    private fun snapshot(
        now: Instant,
        current: Int = 50,
        next: Int? = 30,
        distance: Double = 100.0,
        segment: String = "way:1:0:f",
        zones: List<UpcomingSafetyZone> = emptyList(),
        advice: DecelerationAdvice = DecelerationAdvice.Unknown,
    ) = SpeedLimitSnapshot(
        currentSpeedLimit = SpeedLimit(current),
        upcomingChanges = listOfNotNull(next?.let {
            SpeedLimitChange(SpeedLimit(it), distance, confident, RoadPosition(segment, road.roadName))
        }),
        upcomingSafetyZones = zones,
        roadPosition = road.copy(segmentId = segment),
        confidence = confident,
        providerHealth = ProviderHealth.READY,
        observedAt = now,
        currentSpeedLimitConfidence = confident,
        decelerationAdvice = advice,
    )

    /** 15 m/s gives a lead window of 15 m/s × 8 s = 120 m. */
    private fun motion(now: Instant, metersPerSecond: Double = 15.0) = VehicleMotion(metersPerSecond, now)

    /**
     * Motion and snapshot share one instant. The defaults give 15 m/s and a change from 50 to 30,
     * which is a reduction.
     */
    private fun SpeedAnnouncementEngine.decideAt(
        seconds: Long,
        distance: Double,
        preferences: AnnouncementPreferences = AnnouncementPreferences(),
        next: Int = 30,
        segment: String = "way:1:0:f",
    ) = decide(motion(at(seconds)), snapshot(at(seconds), next = next, distance = distance, segment = segment), preferences, at(seconds))

    @Test
    fun changeAheadWaitsForTheLeadWindowAndConfirmationThenSpeaksOnce() {
        val engine = SpeedAnnouncementEngine()

        // 300 m is beyond the 120 m window, so the engine waits.
        val far = engine.decideAt(0, distance = 300.0) as AnnouncementDecision.Wait
        assertEquals(AnnouncementWaitReason.OUTSIDE_LEAD_WINDOW, far.reason)
        assertEquals(120.0, far.targetLeadDistanceMeters, 0.001)

        // The previous sighting at 130 m confirms the one at 115 m: announced inside the window.
        engine.decideAt(1, distance = 130.0)
        // From 130 m to 115 m is 15 m in one second, which matches 15 m/s and so confirms the
        // sighting.
        val announce = engine.decideAt(2, distance = 115.0) as AnnouncementDecision.Announce
        assertEquals(SpeedLimit(30), announce.announcement.targetSpeedLimit)
        assertTrue(announce.announcement.text.contains("30"))
        // Once completed, this change counts as announced for the rest of the drive.
        assertTrue(engine.completeAnnouncement(announce.identity, AnnouncementOutcome.COMPLETED))

        val again = engine.decideAt(3, distance = 100.0) as AnnouncementDecision.Skip
        assertEquals(AnnouncementSkipReason.ALREADY_ANNOUNCED, again.reason)
    }

    @Test
    fun changeFirstSeenInsideTheWindowIsConfirmedBeforeItIsSpoken() {
        val engine = SpeedAnnouncementEngine()

        // First seen at 100 m, already inside the 120 m window, yet it still needs a second
        // sighting.
        val first = engine.decideAt(0, distance = 100.0) as AnnouncementDecision.Wait
        assertEquals(AnnouncementWaitReason.CONFIRMING_CANDIDATE, first.reason)
        // A jump of 80 m in one second at 15 m/s is not coherent progress.
        val jump = engine.decideAt(1, distance = 20.0) as AnnouncementDecision.Wait
        assertEquals(AnnouncementWaitReason.CONFIRMING_CANDIDATE, jump.reason)
        // From 20 m to 5 m is 15 m in one second, which is coherent, so this sighting confirms the
        // change.
        assertTrue(engine.decideAt(2, distance = 5.0) is AnnouncementDecision.Announce)
    }

    @Test
    fun cooldownHoldsTheNextChangeAndSwitchedOffDirectionsAreSkipped() {
        val engine = SpeedAnnouncementEngine()
        engine.decideAt(0, distance = 100.0)
        // From 100 m to 85 m in one second confirms the change, so it is announced.
        val first = engine.decideAt(1, distance = 85.0) as AnnouncementDecision.Announce
        engine.completeAnnouncement(first.identity, AnnouncementOutcome.COMPLETED)

        // A different change (an increase to 70 on way:2) one second after the first completed is
        // held by the cooldown.
        val held = engine.decideAt(2, distance = 100.0, next = 70, segment = "way:2:0:f")
        assertEquals(AnnouncementWaitReason.COOLDOWN, (held as AnnouncementDecision.Wait).reason)

        val quiet = AnnouncementPreferences(
            policy = AnnouncementPolicy(announceSpeedReductions = false, announceSpeedIncreases = false),
        )
        // A fresh engine, so the cooldown above cannot mask the skips.
        val fresh = SpeedAnnouncementEngine()
        assertEquals(
            AnnouncementSkipReason.REDUCTION_DISABLED,
            (fresh.decideAt(0, distance = 100.0, quiet) as AnnouncementDecision.Skip).reason,
        )
        assertEquals(
            AnnouncementSkipReason.INCREASE_DISABLED,
            (fresh.decideAt(1, distance = 100.0, quiet, next = 70) as AnnouncementDecision.Skip).reason,
        )
    }

    @Test
    fun currentLimitIsSpokenOnceConfirmedAndRemindedAfterTheInterval() {
        val engine = CurrentSpeedLimitAnnouncementEngine()
        val preferences = AnnouncementPreferences()

        // The current limit is announced on the first call.
        val first = engine.decide(snapshot(at(1)), preferences, at(1)) as CurrentSpeedLimitAnnouncementDecision.Announce
        assertEquals(SpeedLimit(50), first.announcement.targetSpeedLimit)
        assertTrue(engine.complete(first.claimId, AnnouncementOutcome.COMPLETED))

        // 59 s later it stays quiet.
        assertEquals(CurrentSpeedLimitAnnouncementDecision.None, engine.decide(snapshot(at(60)), preferences, at(60)))
        // The default reminder interval is three minutes from the confirmation.
        assertTrue(engine.decide(snapshot(at(181)), preferences, at(181)) is CurrentSpeedLimitAnnouncementDecision.Announce)
    }

    @Test
    fun overspeedIsSpokenAfterTwoFixesAboveTheThresholdAndRearmsBelowIt() {
        val engine = OverspeedAnnouncementEngine()
        val preferences = AnnouncementPreferences()
        // km/h are turned into m/s, so 60 km/h is about 16.7 m/s, against the snapshot's 50 limit.
        fun decideAt(seconds: Long, kmh: Double) =
            engine.decide(motion(at(seconds), kmh / 3.6), snapshot(at(seconds)), preferences, at(seconds))

        // One fix above the limit is not enough.
        assertEquals(OverspeedAnnouncementDecision.None, decideAt(0, 60.0))
        val announce = decideAt(1, 60.0) as OverspeedAnnouncementDecision.Announce
        engine.complete(announce.claimId, AnnouncementOutcome.COMPLETED)
        // Still above: no second announcement in the same episode.
        assertEquals(OverspeedAnnouncementDecision.None, decideAt(2, 60.0))
        // Once the median speed falls under the rearm margin, a new episode speaks again.
        (3L..7L).forEach { decideAt(it, 40.0) }
        val episodes = (8L..12L).map { decideAt(it, 60.0) }
        // Exactly one announcement in the new episode, whichever of the five fixes brings it.
        assertEquals(1, episodes.count { it is OverspeedAnnouncementDecision.Announce })
    }

    @Test
    fun safetyZoneIsSpokenOnceWithinItsWarningDistance() {
        val engine = SafetyZoneAnnouncementEngine()
        val preferences = AnnouncementPreferences()
        val far = UpcomingSafetyZone("camera-1", 800.0, confident)
        val near = far.copy(distanceMeters = 300.0)

        // At 800 m the zone is still outside its warning distance.
        assertEquals(SafetyZoneAnnouncementDecision.None, engine.decide(snapshot(at(0), zones = listOf(far)), preferences, at(0)))
        val announce = engine.decide(snapshot(at(1), zones = listOf(near)), preferences, at(1))
        assertEquals("camera-1", (announce as SafetyZoneAnnouncementDecision.Announce).zoneId)
        assertTrue(engine.complete("camera-1", AnnouncementOutcome.COMPLETED))
        // A completed zone is not spoken again while it is still 300 m ahead.
        assertEquals(SafetyZoneAnnouncementDecision.None, engine.decide(snapshot(at(2), zones = listOf(near)), preferences, at(2)))
    }

    @Test
    fun releaseIsSpokenOnlyOnReleaseNowAdviceAndOncePerChange() {
        val engine = ReleaseAnnouncementEngine()
        val language = AnnouncementPreferences().speechLanguage

        // Without ReleaseNow advice nothing is spoken.
        assertEquals(ReleaseAnnouncementDecision.None, engine.decide(snapshot(at(0)), language, at(0)))
        val now = snapshot(at(1), advice = DecelerationAdvice.ReleaseNow)
        val announce = engine.decide(now, language, at(1)) as ReleaseAnnouncementDecision.Announce
        assertTrue(engine.complete(announce.identity, AnnouncementOutcome.COMPLETED))
        // The same change seen a second later is not spoken again.
        assertEquals(ReleaseAnnouncementDecision.None, engine.decide(now.copy(observedAt = at(2)), language, at(2)))
    }
}
