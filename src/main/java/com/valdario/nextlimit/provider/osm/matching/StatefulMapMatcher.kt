/*
 * Matches each vehicle fix to a road segment from the store, keeping a short history of fixes and
 * the last confident match between calls. A fix is rejected if unusable or implausibly far from
 * the previous accepted fix. Otherwise nearby segments are scored on proximity, heading agreement,
 * continuity with the previous match and fix quality. The top candidate then passes through
 * hysteresis toward the previous segment and, at high speed, a one-fix confirmation before leaving
 * the mainline for an exit. Confidence scales the chosen score by its lead over the runner-up, and
 * fixes must arrive in time order because non-increasing timestamps are rejected as outliers.
 */
package com.valdario.nextlimit.provider.osm.matching

import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.MatchedRoadSegment
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.TravelDirection
import com.valdario.nextlimit.core.model.VehicleLocation
import com.valdario.nextlimit.provider.osm.geometry.bearingDegrees
import com.valdario.nextlimit.provider.osm.geometry.directionMatch
import com.valdario.nextlimit.provider.osm.geometry.haversineMeters
import com.valdario.nextlimit.provider.osm.geometry.projectOnPolyline
import com.valdario.nextlimit.provider.osm.geometry.proximityScore
import com.valdario.nextlimit.provider.osm.road.GeoPoint
import com.valdario.nextlimit.provider.osm.road.OsmWayDirection
import com.valdario.nextlimit.provider.osm.road.RoadContinuationPolicy
import com.valdario.nextlimit.provider.osm.road.RoadSegment
import com.valdario.nextlimit.provider.osm.storage.RoadSegmentStore

import java.time.Duration
import java.util.ArrayDeque

import javax.inject.Inject
import kotlin.math.max

class StatefulMapMatcher @Inject constructor(
    private val store: RoadSegmentStore
) {
    /**
     * Holds up to six fixes that passed the availability and outlier checks, including those that
     * later found no candidate or had low confidence; it feeds both the outlier check and the
     * derived bearing.
     */
    private val recentPositions = ArrayDeque<VehicleLocation>(MAXIMUM_POSITION_HISTORY)
    /**
     * Written only when a fix is matched, so unmatched and low-confidence fixes leave the last
     * good match in place until reset.
     */
    private var previousMatch: PreviousMatch? = null
    /**
     * Set when a high-speed exit is deferred; it is cleared on unusable, outlier, candidate-less
     * and slow fixes, but survives a low-confidence result.
     */
    private var pendingHighSpeedExit: PendingHighSpeedExit? = null

    fun match(position: VehicleLocation): MapMatchResult {
        if (
            position.quality == LocationQuality.UNAVAILABLE ||
            position.accuracyMeters > MAXIMUM_USABLE_ACCURACY_METERS
        ) {
            pendingHighSpeedExit = null
            return MapMatchResult.Unmatched(MapMatchFailureReason.LOCATION_UNAVAILABLE)
        }

        // Runs before addToHistory, so a rejected fix never becomes the reference point for
        // judging the next one.
        if (isOutlier(position)) {
            pendingHighSpeedExit = null
            return MapMatchResult.Unmatched(MapMatchFailureReason.OUTLIER)
        }

        val point = position.toGeoPoint()
        val bearing = observedBearing(position, point)
        // Example: accuracy 8 m gives 20 m, raised to 25 m; 40 m gives 100 m; 150 m gives 375 m,
        // capped at 180 m.
        val searchRadius = (position.accuracyMeters * ACCURACY_SEARCH_MULTIPLIER)
            .coerceIn(MINIMUM_SEARCH_RADIUS_METERS, MAXIMUM_SEARCH_RADIUS_METERS)
        val candidates = store.nearbySegments(
            latitude = position.latitude,
            longitude = position.longitude,
            radiusMeters = searchRadius,
            limit = MAXIMUM_CANDIDATES
        ).mapNotNull { segment -> scoreCandidate(segment, position, point, bearing) }
            .sortedByDescending { it.score }

        addToHistory(position)

        if (candidates.isEmpty()) {
            pendingHighSpeedExit = null
            return MapMatchResult.Unmatched(MapMatchFailureReason.NO_CANDIDATE)
        }

        val selected = selectWithHysteresis(candidates, position.accuracyMeters)
        val confirmedSelection = selectWithHighSpeedExitConfirmation(
            candidates = candidates,
            selected = selected,
            speedMetersPerSecond = position.speedMetersPerSecond
        )
        // With a single candidate there is no competitor and separation defaults to 1.0, so
        // confidence equals the score.
        val competingScore = candidates.asSequence()
            .filter { candidate -> candidate.segment.segmentId != confirmedSelection.segment.segmentId }
            .maxOfOrNull(ScoredCandidate::score)
        val separation = competingScore?.let { score ->
            ((confirmedSelection.score - score) / FULL_SEPARATION_SCORE_DELTA).coerceIn(0.0, 1.0)
        } ?: 1.0
        // Example: score 0.80 against a runner-up at 0.70 gives separation 0.5, factor 0.825 and
        // confidence 0.66; a tie at 0.70 gives 0.455, below the 0.5 threshold.
        val confidenceValue = confirmedSelection.score *
            (MINIMUM_SEPARATION_FACTOR + (1.0 - MINIMUM_SEPARATION_FACTOR) * separation)
        val diagnostics = candidates.take(MAXIMUM_DIAGNOSTIC_CANDIDATES).map(ScoredCandidate::toDiagnostics)

        if (confidenceValue < MINIMUM_MATCH_CONFIDENCE) {
            return MapMatchResult.Unmatched(
                reason = MapMatchFailureReason.LOW_CONFIDENCE,
                candidates = diagnostics
            )
        }

        val distanceAlongMeters = confirmedSelection.projection.fractionAlongSegment *
            confirmedSelection.segment.lengthMeters
        val match = MatchedRoadSegment(
            segmentId = confirmedSelection.segment.segmentId,
            confidence = ProviderConfidence(confidenceValue.coerceIn(0.0, 1.0)),
            distanceFromRoadMeters = confirmedSelection.projection.distanceFromRoadMeters,
            directionMatch = confirmedSelection.directionScore,
            distanceAlongSegmentMeters = distanceAlongMeters,
            osmWayId = confirmedSelection.segment.wayId,
            roadName = confirmedSelection.segment.name ?: confirmedSelection.segment.reference,
            direction = when (confirmedSelection.segment.direction) {
                OsmWayDirection.FORWARD -> TravelDirection.FORWARD
                OsmWayDirection.BACKWARD -> TravelDirection.BACKWARD
            }
        )
        // The stored fraction lets continuityScore detect backward movement along the same segment
        // on the next fix.
        previousMatch = PreviousMatch(confirmedSelection.segment, confirmedSelection.projection.fractionAlongSegment)
        return MapMatchResult.Matched(
            segment = confirmedSelection.segment,
            match = match,
            candidates = diagnostics
        )
    }

    /**
     * Clears history, the last match and any deferred exit together, so the next fix is never
     * treated as an outlier or biased by old continuity.
     */
    fun reset() {
        recentPositions.clear()
        previousMatch = null
        pendingHighSpeedExit = null
    }

    // At high speed, an exit away from the mainline is only accepted once it is still the best candidate on the next fix.
    private fun selectWithHighSpeedExitConfirmation(
        candidates: List<ScoredCandidate>,
        selected: ScoredCandidate,
        speedMetersPerSecond: Double?
    ): ScoredCandidate {
        // 19.45 m/s is about 70 km/h; an unknown speed disables the confirmation.
        if (speedMetersPerSecond == null || speedMetersPerSecond < HIGH_SPEED_EXIT_THRESHOLD_METERS_PER_SECOND) {
            pendingHighSpeedExit = null
            return selected
        }

        // Uses the raw top scorer, not the hysteresis choice, to decide whether an exit is being
        // proposed.
        val best = candidates.first()
        val pending = pendingHighSpeedExit
        // The deferral is consumed on this fix whatever happens, so an exit is held back for at
        // most one fix; if it is no longer the top scorer, the hysteresis choice stands.
        if (pending != null) {
            pendingHighSpeedExit = null
            return if (best.segment.segmentId == pending.exitSegmentId) best else selected
        }

        // Without a previous match there is no mainline to hold on to.
        val previous = previousMatch?.segment ?: return selected
        if (!RoadContinuationPolicy.isExitTransition(previous, best.segment)) {
            return selected
        }

        val mainlineSegmentIds = RoadContinuationPolicy.mainlineCandidatesAtFork(
            current = previous,
            candidates = candidates.map(ScoredCandidate::segment)
        ).mapTo(mutableSetOf(), RoadSegment::segmentId)
        // When the policy finds no mainline continuation, the exit is accepted at once.
        if (mainlineSegmentIds.isEmpty()) {
            return selected
        }

        // Keeps the better of the previous segment and its mainline continuations; if none is
        // among the candidates the exit is taken immediately.
        val retainedMainline = candidates.asSequence()
            .filter { candidate ->
                candidate.segment.segmentId == previous.segmentId ||
                    candidate.segment.segmentId in mainlineSegmentIds
            }
            .maxByOrNull(ScoredCandidate::score)
            ?: return selected

        pendingHighSpeedExit = PendingHighSpeedExit(exitSegmentId = best.segment.segmentId)
        return retainedMainline
    }

    private fun scoreCandidate(
        segment: RoadSegment,
        position: VehicleLocation,
        point: GeoPoint,
        observedBearing: Double?
    ): ScoredCandidate? {
        // Segments the projection cannot handle are dropped from the candidate list.
        val projection = projectOnPolyline(point, segment.geometry) ?: return null
        val proximity = proximityScore(
            distanceMeters = projection.distanceFromRoadMeters,
            accuracyMeters = position.accuracyMeters
        )
        val direction = directionMatch(
            observedBearingDegrees = observedBearing,
            segmentBearingDegrees = projection.segmentBearingDegrees
        )
        val continuity = continuityScore(segment, projection.fractionAlongSegment)
        val quality = position.quality.score()
        // The weights sum to 1.0; example: proximity 0.9, direction 1.0, continuity 0.95 and GOOD
        // quality give 0.405 + 0.30 + 0.19 + 0.05 = 0.945.
        val score = PROXIMITY_WEIGHT * proximity +
            DIRECTION_WEIGHT * direction +
            CONTINUITY_WEIGHT * continuity +
            QUALITY_WEIGHT * quality
        return ScoredCandidate(
            segment = segment,
            projection = projection,
            directionScore = direction,
            score = score.coerceIn(0.0, 1.0)
        )
    }

    private fun continuityScore(segment: RoadSegment, fractionAlongSegment: Double): Double {
        // Before any match every segment gets the same neutral score, so continuity does not
        // affect the ranking.
        val previous = previousMatch ?: return NEUTRAL_CONTINUITY_SCORE
        return when {
            // The same-segment tests come first; example with previous fraction 0.50: now 0.43
            // gives 0.51 and scores 1.0, while now 0.40 gives 0.48 and scores as regressing.
            segment.segmentId == previous.segment.segmentId &&
                fractionAlongSegment + MAXIMUM_BACKWARD_FRACTION >= previous.fractionAlongSegment ->
                SAME_SEGMENT_CONTINUITY_SCORE
            segment.segmentId == previous.segment.segmentId -> REGRESSING_SEGMENT_CONTINUITY_SCORE
            // Connected means the previous segment ends at the node where this one starts.
            previous.segment.toNodeId == segment.fromNodeId -> CONNECTED_SEGMENT_CONTINUITY_SCORE
            previous.segment.wayId == segment.wayId -> SAME_WAY_CONTINUITY_SCORE
            else -> UNRELATED_SEGMENT_CONTINUITY_SCORE
        }
    }

    private fun selectWithHysteresis(
        candidates: List<ScoredCandidate>,
        accuracyMeters: Double
    ): ScoredCandidate {
        val best = candidates.first()
        // The top candidate wins outright when there is no previous match or it already is the
        // previous segment.
        val previousSegmentId = previousMatch?.segment?.segmentId ?: return best
        if (best.segment.segmentId == previousSegmentId) return best
        // If the previous segment dropped out of the candidates, switching needs no advantage.
        val previousScore = candidates.firstOrNull { it.segment.segmentId == previousSegmentId }
            ?: return best
        val requiredAdvantage = if (accuracyMeters >= REDUCED_ACCURACY_THRESHOLD_METERS) {
            POOR_ACCURACY_SWITCH_ADVANTAGE
        } else {
            NORMAL_SWITCH_ADVANTAGE
        }
        // Example: previous at 0.70 and best at 0.82 differ by 0.12, below the 0.16 normal
        // advantage, so the previous segment is kept; at accuracy of 30 m or worse 0.28 is
        // required.
        return if (best.score - previousScore.score >= requiredAdvantage) best else previousScore
    }

    private fun observedBearing(position: VehicleLocation, point: GeoPoint): Double? {
        // An unknown speed is treated as moving.
        val isMoving = position.speedMetersPerSecond?.let { speed ->
            speed >= MINIMUM_BEARING_SPEED_METERS_PER_SECOND
        } ?: true
        // Below 1.5 m/s no bearing is used, even one reported by the fix.
        if (!isMoving) return null
        position.bearingDegrees?.let { return it }
        // The current fix is not yet in history here, so this is the previous accepted fix.
        val previous = recentPositions.lastOrNull() ?: return null
        val previousPoint = previous.toGeoPoint()
        val distance = haversineMeters(previousPoint, point)
        val noise = max(previous.accuracyMeters, position.accuracyMeters)
        // Displacement must exceed both 5 m and the larger accuracy, so jitter within the error
        // radius does not yield a heading.
        return if (distance >= max(MINIMUM_BEARING_DISPLACEMENT_METERS, noise)) {
            bearingDegrees(previousPoint, point)
        } else {
            null
        }
    }

    private fun isOutlier(position: VehicleLocation): Boolean {
        // The first fix after construction or reset is never an outlier.
        val previous = recentPositions.lastOrNull() ?: return false
        val elapsed = Duration.between(previous.timestamp, position.timestamp)
        // Repeated or out-of-order timestamps are rejected outright.
        if (elapsed.isZero || elapsed.isNegative) return true
        val seconds = elapsed.toMillis() / MILLIS_PER_SECOND
        // Positive gaps under one millisecond truncate to zero in toMillis and are rejected here.
        if (seconds <= 0.0) return true
        val distance = haversineMeters(previous.toGeoPoint(), position.toGeoPoint())
        val unexplainedDistance = (distance - previous.accuracyMeters - position.accuracyMeters)
            .coerceAtLeast(0.0)
        // Example: fixes 1 s apart, 120 m apart, each with 10 m accuracy leave 100 m unexplained,
        // 100 m/s, above the 80 m/s limit.
        return unexplainedDistance / seconds > MAXIMUM_PLAUSIBLE_GPS_SPEED_METERS_PER_SECOND
    }

    private fun addToHistory(position: VehicleLocation) {
        // Drops the oldest fix at capacity so the deque never exceeds six entries.
        if (recentPositions.size == MAXIMUM_POSITION_HISTORY) recentPositions.removeFirst()
        recentPositions.addLast(position)
    }
}

internal fun VehicleLocation.toGeoPoint(): GeoPoint =
    GeoPoint(
        latitude = latitude,
        longitude = longitude
    )

/**
 * Within match, UNAVAILABLE fixes are rejected before scoring, so the 0.0 score never reaches a
 * candidate there.
 */
internal fun LocationQuality.score(): Double = when (this) {
    LocationQuality.GOOD -> 1.0
    LocationQuality.REDUCED -> 0.8
    LocationQuality.POOR -> 0.4
    LocationQuality.UNAVAILABLE -> 0.0
}

private const val MAXIMUM_USABLE_ACCURACY_METERS = 150.0
private const val MINIMUM_BEARING_SPEED_METERS_PER_SECOND = 1.5
private const val MINIMUM_BEARING_DISPLACEMENT_METERS = 5.0
private const val MINIMUM_SEARCH_RADIUS_METERS = 25.0
private const val MAXIMUM_SEARCH_RADIUS_METERS = 180.0
private const val ACCURACY_SEARCH_MULTIPLIER = 2.5
private const val MAXIMUM_CANDIDATES = 24
private const val MAXIMUM_DIAGNOSTIC_CANDIDATES = 8
/**
 * Applied only to distance beyond both fixes' accuracy radii.
 */
private const val MAXIMUM_PLAUSIBLE_GPS_SPEED_METERS_PER_SECOND = 80.0
private const val MINIMUM_MATCH_CONFIDENCE = 0.5
private const val MINIMUM_SEPARATION_FACTOR = 0.65
private const val FULL_SEPARATION_SCORE_DELTA = 0.20
private const val NORMAL_SWITCH_ADVANTAGE = 0.16
private const val POOR_ACCURACY_SWITCH_ADVANTAGE = 0.28
private const val REDUCED_ACCURACY_THRESHOLD_METERS = 30.0
private const val PROXIMITY_WEIGHT = 0.45
private const val DIRECTION_WEIGHT = 0.30
private const val CONTINUITY_WEIGHT = 0.20
private const val QUALITY_WEIGHT = 0.05
private const val SAME_SEGMENT_CONTINUITY_SCORE = 1.0
private const val CONNECTED_SEGMENT_CONTINUITY_SCORE = 0.95
private const val SAME_WAY_CONTINUITY_SCORE = 0.8
private const val REGRESSING_SEGMENT_CONTINUITY_SCORE = 0.2
private const val UNRELATED_SEGMENT_CONTINUITY_SCORE = 0.1
private const val NEUTRAL_CONTINUITY_SCORE = 0.5
/**
 * Fraction of the segment the fix may move backwards and still count as continuing on it.
 */
private const val MAXIMUM_BACKWARD_FRACTION = 0.08
private const val MAXIMUM_POSITION_HISTORY = 6
private const val MILLIS_PER_SECOND = 1_000.0
private const val HIGH_SPEED_EXIT_THRESHOLD_METERS_PER_SECOND = 19.45
