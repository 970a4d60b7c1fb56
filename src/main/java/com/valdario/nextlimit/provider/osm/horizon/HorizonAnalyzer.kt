/*
 * Builds a look-ahead of speed-limit changes, road works and control zones for a vehicle matched
 * to a road segment. Starting from the matched segment, buildPlan walks the graph one outgoing
 * segment at a time. At each step selectNextSegment picks the continuation from preferred
 * candidates and turn angle, and the walk stops at a distance, count, segment, cycle or branching
 * limit. Every planned item stores its distance from the start of the matched segment. While the
 * vehicle stays on that segment and the dynamic data is unchanged, analyze reuses the cached plan
 * and only subtracts the vehicle's current progress. Path confidence is a running minimum, so it
 * can only fall as the walk goes deeper.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DynamicRoadDataSource
import com.valdario.nextlimit.core.domain.EmptyDynamicRoadDataSource
import com.valdario.nextlimit.core.model.DrivingAssistConfiguration
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitChangeInfo
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.UpcomingRoadWork
import com.valdario.nextlimit.core.model.UpcomingSafetyZone
import com.valdario.nextlimit.core.model.VehicleLocation
import com.valdario.nextlimit.provider.osm.confidence.DrivingConfidenceCalculator
import com.valdario.nextlimit.provider.osm.geometry.angularDifferenceDegrees
import com.valdario.nextlimit.provider.osm.geometry.bearingDegrees
import com.valdario.nextlimit.provider.osm.matching.MapMatchResult
import com.valdario.nextlimit.provider.osm.road.RoadContinuationPolicy
import com.valdario.nextlimit.provider.osm.road.RoadSegment
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver
import com.valdario.nextlimit.provider.osm.storage.RoadSegmentStore

import java.time.Instant

import kotlin.math.min

/**
 * Confidence reported when two or more continuations cannot be told apart, or when the current
 * segment has no usable exit direction.
 */
private const val AMBIGUOUS_BRANCH_CONFIDENCE = 0.35
private const val WAY_CHANGE_CONFIDENCE = 0.9
private const val IMPROBABLE_TURN_CONFIDENCE = 0.25
/**
 * Largest depth penalty: after maxHorizonSegments steps, the depth factor has fallen from 1.0 to
 * 0.9.
 */
private const val MAXIMUM_DEPTH_CONFIDENCE_PENALTY = 0.1
/**
 * Caps only the list of segment ids kept for diagnostics; the analyzed count still reports every
 * segment.
 */
private const val MAXIMUM_DIAGNOSTIC_SEGMENT_IDS = 32

private const val MINIMUM_PROBABLE_TURN_CONFIDENCE = 0.85
/**
 * Turn penalty example: a best turn of 30° gives 30 × 0.15 / 60 = 0.075, so the geometry
 * confidence is 0.925. At the 60° limit it reaches 0.85, the floor set above.
 */
private const val MAXIMUM_PROBABLE_TURN_DEGREES = 60.0

/**
 * The second-best candidate must differ from the best by at least this many degrees, or the branch
 * counts as ambiguous.
 */
private const val MINIMUM_TURN_SEPARATION_DEGREES = 20.0
private const val TURN_CONFIDENCE_RANGE = 0.15

class HorizonAnalyzer(
    private val store: RoadSegmentStore,
    private val resolver: SpeedLimitResolver,
    private val confidenceCalculator: DrivingConfidenceCalculator,
    private val configuration: DrivingAssistConfiguration,
    private val dynamicRoadDataSource: DynamicRoadDataSource = EmptyDynamicRoadDataSource,
    private val clock: Clock = Clock { Instant.now() },
    private val speedControlZonePolicy: SpeedControlZonePolicy = SpeedControlZonePolicy(),
) {
    // Single-slot cache holding the last built plan; analyze replaces it whenever the segment id
    // or the dynamic signature differs.
    private var cachedPlan: HorizonPlan? = null

    /**
     * Compose l'état courant avec un horizon dont les branches, le routage,
     * la vitesse et les travaux connus sont précalculés.
     */
    fun analyze(
        matched: MapMatchResult.Matched,
        position: VehicleLocation,
    ): HorizonResult {
        // The time is read once, so the signature, the road-work checks in a rebuilt plan and the
        // revalidation below all use the same instant.
        val instant = clock.now()
        val dynamicSignature = dynamicSignature(instant)
        // A hit needs both the same segment and the same signature. Moving onto the next segment,
        // or any change in active dynamic data, rebuilds the plan.
        val cachedPlan = cachedPlan
            ?.takeIf { cached ->
                cached.segmentId == matched.segment.segmentId &&
                    cached.dynamicSignature == dynamicSignature
            }
        val cacheHit = cachedPlan != null

        val plan = cachedPlan
            ?: buildPlan(matched.segment, dynamicSignature, instant)
                .also { this.cachedPlan = it }

        // Clamped to the segment, so a matcher value beyond either end cannot shift every
        // projected distance.
        val distanceAlongSegmentMeters = matched.match.distanceAlongSegmentMeters
            .coerceIn(0.0, matched.segment.lengthMeters)

        // On compose l'état courant à partir du chemin conservé, avec les
        // informations fraîches fournies par le matcher.
        val nearestUpcomingChanges = plan.changes
            .asSequence()
            .map { change ->
                change.toStateChange(
                    matched = matched,
                    position = position,
                    distanceAlongSegmentMeters = distanceAlongSegmentMeters,
                )
            }
            .filter { it.distanceMeters <= configuration.horizonDistanceMeters }
            .take(configuration.maxUpcomingChanges)
            .toList()

        // The plan measures distance from the segment start. For example, 1,200 m analyzed with
        // the vehicle 150 m into the segment gives 1,050 m, capped at the horizon distance.
        return HorizonResult(
            current = plan.current,
            currentConfidence = confidenceCalculator.current(matched.match, plan.current),
            upcoming = nearestUpcomingChanges,
            roadName = plan.roadName,
            analyzedSegmentIds = plan.analyzedSegmentIds,
            analyzedSegmentCount = plan.analyzedSegmentCount,
            analyzedDistanceMeters = (
                plan.analyzedDistanceFromSegmentStart -
                    distanceAlongSegmentMeters
                ).coerceIn(0.0, configuration.horizonDistanceMeters),
            branchConfidence = plan.branchConfidence,
            stopReason = plan.stopReason,
            cacheHit = cacheHit,
            upcomingRoadWorks = plan.roadWorks
                .mapNotNull {
                    // Road works are checked again at display time; mapNotNull drops any that no
                    // longer apply.
                    it.toStateRoadWork(
                        matched = matched,
                        distanceAlongSegmentMeters = distanceAlongSegmentMeters,
                        instant = instant,
                    )
                }
                .filter {
                    it.distanceMeters <= configuration.horizonDistanceMeters
                },
            upcomingSafetyZones = plan.safetyZones
                .map {
                    it.toStateSafetyZone(
                        matched = matched,
                        distanceAlongSegmentMeters = distanceAlongSegmentMeters,
                    )
                }
                .filter {
                    it.distanceMeters <= configuration.horizonDistanceMeters
                },
        )
    }

    // After this call, the next analyze rebuilds the plan and the resolver starts with an empty
    // cache.
    fun reset() {
        cachedPlan = null
        resolver.clearCache()
    }

    // Every distance recorded here is measured from the start of initialSegment. The next segment
    // therefore begins at initialSegment.lengthMeters.
    private fun buildPlan(
        initialSegment: RoadSegment,
        dynamicSignature: Int,
        instant: Instant,
    ): HorizonPlan {
        val changes = mutableListOf<PlannedChange>()
        val roadWorks = mutableListOf<PlannedRoadWork>()
        val safetyZones = mutableListOf<PlannedSafetyZone>()
        val seenSafetyZones = mutableSetOf<String>()
        val seenRoadWorks = mutableSetOf<String>()
        // The set detects cycles, while the list keeps walk order for diagnostics; both start with
        // the matched segment.
        val visitedSegmentIds = mutableSetOf(initialSegment.segmentId)
        val analyzedSegmentIds = mutableListOf(initialSegment.segmentId)
        val initialSpeed = resolver.resolve(initialSegment)
        // Holds the limit in force at the current point of the walk. A new change is recorded only
        // when the next segment's limit differs from it.
        var activeSpeed = initialSpeed
        var currentSegment = initialSegment
        var distanceFromSegmentStartMeters = initialSegment.lengthMeters
        // Despite its name, this is the running minimum of every step's confidence, starting at
        // FULL.
        var maximumBranchConfidence = ProviderConfidence.FULL
        var traversedSegments = 0
        // Kept when the loop ends because the walked distance passed buildDistance.
        var stopReason = HorizonStopReason.MAXIMUM_DISTANCE

        // On parcourt une distance légèrement supérieure au rayon d'affichage
        // afin de détecter un changement juste après la borne utilisateur.
        val buildDistance = configuration.horizonDistanceMeters +
            initialSegment.lengthMeters

        // Road works on the matched segment sit at distance 0. Its control zone is anchored at the
        // segment's end, both at full confidence.
        collectRoadWorks(
            segment = initialSegment,
            distanceFromSegmentStartMeters = 0.0,
            pathConfidence = maximumBranchConfidence,
            instant = instant,
            seenIds = seenRoadWorks,
            target = roadWorks,
        )
        collectSafetyZone(
            segment = initialSegment,
            controlDistanceFromSegmentStartMeters =
                initialSegment.lengthMeters,
            pathConfidence = maximumBranchConfidence,
            seenIds = seenSafetyZones,
            target = safetyZones,
        )

        // The condition is checked before each step, so the last segment added may extend past
        // buildDistance.
        while (distanceFromSegmentStartMeters <= buildDistance) {
            // Checked before adding anything, so the plan never holds more than maxUpcomingChanges
            // changes.
            if (changes.size >= configuration.maxUpcomingChanges) {
                stopReason = HorizonStopReason.MAXIMUM_CHANGES
                break
            }
            if (traversedSegments >= configuration.maxHorizonSegments) {
                stopReason = HorizonStopReason.MAXIMUM_SEGMENTS
                break
            }

            when (val selection = selectNextSegment(currentSegment)) {
                BranchSelection.End -> {
                    stopReason = HorizonStopReason.END_OF_GRAPH
                    break
                }
                is BranchSelection.Ambiguous -> {
                    // No segment is added here, but the lower confidence of the unresolved branch
                    // is still carried into the plan.
                    maximumBranchConfidence = minimumConfidence(
                        maximumBranchConfidence,
                        selection.confidence,
                    )
                    stopReason = selection.reason
                    break
                }
                is BranchSelection.Next -> {
                    val nextSegment = selection.segment
                    // add returns false for a segment already walked, and the walk stops before it
                    // is counted or collected.
                    if (!visitedSegmentIds.add(nextSegment.segmentId)) {
                        stopReason = HorizonStopReason.CYCLE
                        break
                    }

                    traversedSegments += 1
                    analyzedSegmentIds += nextSegment.segmentId
                    // Combines the path so far, this branch and the depth factor. With max 20
                    // segments, step 10 with a 0.9 way change gives min(1.0, 0.9, 0.95) = 0.9.
                    maximumBranchConfidence = minimumConfidence(
                        maximumBranchConfidence,
                        selection.confidence,
                        depthConfidence(traversedSegments),
                    )

                    val resolvedSpeed = resolver.resolve(nextSegment)
                    // The end of the next segment: this is both the control point for its zone and
                    // the start distance of the segment after it.
                    val controlDistanceFromSegmentStartMeters =
                        distanceFromSegmentStartMeters + nextSegment.lengthMeters

                    // Road works are placed at the start of the segment they apply to, using the
                    // distance before it is advanced.
                    collectRoadWorks(
                        segment = nextSegment,
                        distanceFromSegmentStartMeters =
                        distanceFromSegmentStartMeters,
                        pathConfidence = maximumBranchConfidence,
                        instant = instant,
                        seenIds = seenRoadWorks,
                        target = roadWorks,
                    )
                    collectSafetyZone(
                        segment = nextSegment,
                        controlDistanceFromSegmentStartMeters =
                        controlDistanceFromSegmentStartMeters,
                        pathConfidence = maximumBranchConfidence,
                        seenIds = seenSafetyZones,
                        target = safetyZones,
                    )

                    // Une répétition, un code vide ou deux limites identiques
                    // ne produisent pas de pseudo-changement.
                    if (isRealChange(activeSpeed, resolvedSpeed)) {
                        // A change takes effect where the next segment begins.
                        changes += PlannedChange(
                            speedLimit = resolvedSpeed,
                            distanceFromSegmentStart =
                            distanceFromSegmentStartMeters,
                            segmentId = nextSegment.segmentId,
                            pathConfidence = maximumBranchConfidence,
                        )
                        activeSpeed = resolvedSpeed
                    }

                    distanceFromSegmentStartMeters =
                        controlDistanceFromSegmentStartMeters
                    currentSegment = nextSegment
                }
            }
        }

        // The road name falls back to the reference when the segment has no name.
        return HorizonPlan(
            segmentId = initialSegment.segmentId,
            current = resolver.resolve(initialSegment),
            roadName = initialSegment.name ?: initialSegment.reference,
            changes = changes.toList(),
            analyzedSegmentIds = analyzedSegmentIds.take(MAXIMUM_DIAGNOSTIC_SEGMENT_IDS),
            analyzedSegmentCount = analyzedSegmentIds.size,
            analyzedDistanceFromSegmentStart =
                distanceFromSegmentStartMeters,
            branchConfidence = maximumBranchConfidence,
            stopReason = stopReason,
            dynamicSignature = dynamicSignature,
            roadWorks = roadWorks,
            safetyZones = safetyZones,
        )
    }

    // Adds at most one zone per segment end node. If the policy returns no length, nothing is
    // added. The zone starts its length before the control point: a control point at 400 m with a
    // 500 m zone starts at 0, not -100.
    private fun collectSafetyZone(
        segment: RoadSegment,
        controlDistanceFromSegmentStartMeters: Double,
        pathConfidence: ProviderConfidence,
        seenIds: MutableSet<String>,
        target: MutableList<PlannedSafetyZone>,
    ) {
        val lengthMeters =
            speedControlZonePolicy.zoneLengthMeters(segment) ?: return
        // The id depends only on the end node, so a second segment ending at the same node does
        // not add a second zone.
        val id = "osm-control-zone:${segment.toNodeId}"
        if (!seenIds.add(id)) return

        target += PlannedSafetyZone(
            id = id,
            zoneStartDistanceFromSegmentStart =
            (controlDistanceFromSegmentStartMeters - lengthMeters)
                .coerceAtLeast(0.0),
            pathConfidence = pathConfidence,
        )
    }

    // Adds each road work from the current dynamic bundle that applies to this segment, direction
    // and instant. seenIds keeps a work only at the first segment on the path that matches it,
    // which is the nearest one.
    private fun collectRoadWorks(
        segment: RoadSegment,
        distanceFromSegmentStartMeters: Double,
        pathConfidence: ProviderConfidence,
        instant: Instant,
        seenIds: MutableSet<String>,
        target: MutableList<PlannedRoadWork>,
    ) {
        val travelDirection = segment.direction.toTravelDirection()
        dynamicRoadDataSource.current.value.roadWorks.forEach { roadWork ->
            if (roadWork.id in seenIds) return@forEach
            if (!roadWork.appliesTo(
                    segment.segmentId,
                    travelDirection,
                    instant,
                )
            ) return@forEach

            seenIds += roadWork.id
            target += PlannedRoadWork(
                roadWork = roadWork,
                distanceFromSegmentStart = distanceFromSegmentStartMeters,
                segmentId = segment.segmentId,
                direction = travelDirection,
                pathConfidence = pathConfidence,
            )
        }
    }

    // Hashes the region, the version, and the id and update time of each restriction and road work
    // active at the instant. An item becoming active, expiring or being updated therefore changes
    // the value and invalidates the cached plan.
    private fun dynamicSignature(instant: Instant): Int {
        val bundle = dynamicRoadDataSource.current.value
        return listOf(
            bundle.regionId,
            bundle.version,
            bundle.restrictions
                .filter { it.isActiveAt(instant) }
                .map { it.id to it.updatedAt },
            bundle.roadWorks
                .filter { it.isActiveAt(instant) }
                .map { it.id to it.updatedAt },
        ).hashCode()
    }

    // Candidates leave from the current segment's end node; the segment itself and any segment
    // leading back to its start node are excluded. One preferred candidate is taken directly.
    // Otherwise the choice goes by the smallest turn angle from the current exit direction.
    private fun selectNextSegment(current: RoadSegment): BranchSelection {
        val candidates = store.outgoingSegments(current.toNodeId)
            .filterNot {
                it.segmentId == current.segmentId ||
                    it.toNodeId == current.fromNodeId
            }
        if (candidates.isEmpty()) return BranchSelection.End

        val sameOsmWay = candidates.filter { it.wayId == current.wayId }
        val preferredCandidates = RoadContinuationPolicy
            .preferredForwardCandidates(
                current = current,
                candidates = candidates,
            )
        if (preferredCandidates.size == 1) {
            // Full confidence applies when any candidate shares the current way id; otherwise the
            // way-change value applies.
            return BranchSelection.Next(
                preferredCandidates.first(),
                confidence = if (sameOsmWay.isNotEmpty()) {
                    ProviderConfidence.FULL
                } else {
                    ProviderConfidence(WAY_CHANGE_CONFIDENCE)
                },
            )
        }

        // If the geometry has no two distinct consecutive points, no exit direction exists and the
        // branch cannot be judged.
        val currentBearing = exitBearing(current)
            ?: return BranchSelection.Ambiguous(
                reason = HorizonStopReason.AMBIGUOUS_BRANCH,
                confidence = ProviderConfidence(AMBIGUOUS_BRANCH_CONFIDENCE),
            )
        // Candidates without an entry direction are dropped, and the rest are sorted by turn
        // angle, smallest first. With no preferred candidates this list is empty, and the walk
        // ends.
        val orderedCandidates = preferredCandidates
            .mapNotNull { candidate ->
                val bearing = entryBearing(candidate) ?: return@mapNotNull null
                candidate to angularDifferenceDegrees(
                    currentBearing,
                    bearing,
                )
            }
            .sortedBy { it.second }

        val best = orderedCandidates.firstOrNull()
            ?: return BranchSelection.End
        val second = orderedCandidates.getOrNull(1)

        // Sécurité : > 60° est considéré comme une virage improbable.
        // On s'arrête au lieu d'utiliser une limite désormais trop lointaine
        // de façon silencieuse.
        if (best.second > MAXIMUM_PROBABLE_TURN_DEGREES) {
            return BranchSelection.Ambiguous(
                reason = HorizonStopReason.IMPROBABLE_TURN,
                confidence = ProviderConfidence(IMPROBABLE_TURN_CONFIDENCE),
            )
        }

        // Example: best 15° and second 30° differ by 15°, under the 20° minimum, so the walk
        // stops. A second candidate at 40° would let the best one through.
        if (second != null && second.second - best.second < MINIMUM_TURN_SEPARATION_DEGREES) {
            return BranchSelection.Ambiguous(
                reason = HorizonStopReason.AMBIGUOUS_BRANCH,
                confidence = ProviderConfidence(AMBIGUOUS_BRANCH_CONFIDENCE),
            )
        }

        // By this point best.second is at most 60°, so the result stays between 0.85 and 1.0.
        val angularPenalty = (best.second * TURN_CONFIDENCE_RANGE / MAXIMUM_PROBABLE_TURN_DEGREES)
        val geometryConfidence = (1.0 - angularPenalty).coerceIn(MINIMUM_PROBABLE_TURN_CONFIDENCE, 1.0)
        // The step takes the lower of the geometry and way confidences: a 30° turn onto another
        // way gives min(0.925, 0.9) = 0.9.
        val osmWayConfidence = if (best.first.wayId == current.wayId) {
            1.0
        } else {
            WAY_CHANGE_CONFIDENCE
        }
        return BranchSelection.Next(
            segment = best.first,
            confidence = ProviderConfidence(
                min(geometryConfidence, osmWayConfidence),
            ),
        )
    }

    // Distance from the vehicle is the planned distance minus its progress along the segment,
    // never below zero. The speed-limit confidence comes from the confidence calculator, which
    // receives the match and the path confidence.
    private fun PlannedChange.toStateChange(
        matched: MapMatchResult.Matched,
        position: VehicleLocation,
        distanceAlongSegmentMeters: Double,
    ): SpeedLimitChangeInfo {
        val distanceMeters =
            (distanceFromSegmentStart - distanceAlongSegmentMeters)
                .coerceAtLeast(0.0)
        return SpeedLimitChangeInfo(
            speedLimit = speedLimit,
            distanceMeters = distanceMeters,
            estimatedSeconds = null,
            segmentId = segmentId,
            confidence = confidenceCalculator.upcoming(
                match = matched.match,
                speedLimit = speedLimit,
                pathConfidence = pathConfidence,
            ),
        )
    }

    // The result's confidence is the lowest of the match, the road work's own confidence and the
    // path confidence.
    private fun PlannedRoadWork.toStateRoadWork(
        matched: MapMatchResult.Matched,
        distanceAlongSegmentMeters: Double,
        instant: Instant,
    ): UpcomingRoadWork? =
        // La fraîcheur peut expirer pendant un trajet lent. Le besoin doit donc
        // être revalidé au moment de composer l'affichage.
        if (!roadWork.appliesTo(segmentId, direction, instant)) {
            null
        } else {
            UpcomingRoadWork(
                roadWork = roadWork,
                distanceMeters =
                (distanceFromSegmentStart - distanceAlongSegmentMeters)
                    .coerceAtLeast(0.0),
                segmentId = segmentId,
                confidence = minimumConfidence(
                    matched.match.confidence,
                    roadWork.confidence,
                    pathConfidence,
                ),
            )
        }

    // Distance is measured to the start of the zone, not to its control point.
    private fun PlannedSafetyZone.toStateSafetyZone(
        matched: MapMatchResult.Matched,
        distanceAlongSegmentMeters: Double,
    ): UpcomingSafetyZone =
        UpcomingSafetyZone(
            id = id,
            distanceMeters =
            (zoneStartDistanceFromSegmentStart -
                distanceAlongSegmentMeters)
                .coerceAtLeast(0.0),
            // La zone commence géométriquement avant l'emplacement de contrôle.
            // Son extension doit donc respecter la même validité que ce point.
            confidence = minimumConfidence(
                matched.match.confidence,
                pathConfidence,
            ),
        )

    // Falls linearly with depth: 10 of 20 segments gives 1 - 0.5 × 0.1 = 0.95. The loop stops
    // before any step when maxHorizonSegments is zero, so this is not called with a zero divisor.
    private fun depthConfidence(
        traversedSegments: Int,
    ): ProviderConfidence {
        val depthRatio = traversedSegments.toDouble() /
            configuration.maxHorizonSegments
        return ProviderConfidence(
            value = (1.0 - depthRatio * MAXIMUM_DEPTH_CONFIDENCE_PENALTY).coerceIn(0.0, 1.0),
        )
    }

    // Uses the first pair of distinct consecutive points; it returns null when the geometry has
    // none.
    private fun entryBearing(segment: RoadSegment): Double? {
        val first = segment.geometry.zipWithNext()
            .firstOrNull { it.first != it.second }
            ?: return null
        return bearingDegrees(first.first, first.second)
    }

    // Uses the last pair of distinct consecutive points, which gives the direction in which the
    // segment is left.
    private fun exitBearing(segment: RoadSegment): Double? {
        val last = segment.geometry.zipWithNext()
            .lastOrNull { it.first != it.second }
            ?: return null
        return bearingDegrees(last.first, last.second)
    }

    // Compares only km/h values: two missing values are no change, while a missing value against a
    // known one counts as a change.
    private fun isRealChange(
        previous: SpeedLimitInfo,
        next: SpeedLimitInfo,
    ): Boolean = previous.value?.kilometersPerHour !=
        next.value?.kilometersPerHour
}
