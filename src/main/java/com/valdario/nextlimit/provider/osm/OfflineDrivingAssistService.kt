/*
 * Turns each vehicle position fix into a driving-assist state holding the current speed limit,
 * upcoming limit changes, roadworks, safety zones and deceleration advice, using an offline road
 * store, a map matcher, a horizon analyzer and a travel-time estimator. Every public call switches
 * to the io dispatcher and runs under one mutex, so the private mutable fields are only read and
 * written one call at a time. A fix flows through store opening, a quality check and a throttle,
 * then matching, horizon analysis, ETA estimation and advice. When no fresh answer can be
 * computed, the last matched state is republished with confidence fading over time. Results go to
 * two StateFlows, `state` and `diagnostics`, and each diagnostics value is also handed to the
 * debug logger.
 */
package com.valdario.nextlimit.provider.osm

import com.valdario.nextlimit.core.domain.DecelerationAdvisor
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.DrivingAssistService
import com.valdario.nextlimit.core.domain.DynamicRoadDataSource
import com.valdario.nextlimit.core.domain.EmptyDynamicRoadDataSource
import com.valdario.nextlimit.core.domain.OfflineDatasetActivationNotifier
import com.valdario.nextlimit.core.model.DecelerationAdvice
import com.valdario.nextlimit.core.model.DrivingAssistConfiguration
import com.valdario.nextlimit.core.model.DrivingAssistState
import com.valdario.nextlimit.core.model.MapMatchCandidateDiagnostics
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitAvailability
import com.valdario.nextlimit.core.model.SpeedLimitDiagnostics
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.VehicleLocation
import com.valdario.nextlimit.provider.osm.debug.SpeedLimitDebugLogger
import com.valdario.nextlimit.provider.osm.eta.TravelTimeEstimator
import com.valdario.nextlimit.provider.osm.geometry.haversineMeters
import com.valdario.nextlimit.provider.osm.horizon.HorizonAnalyzer
import com.valdario.nextlimit.provider.osm.matching.MapMatchResult
import com.valdario.nextlimit.provider.osm.matching.StatefulMapMatcher
import com.valdario.nextlimit.provider.osm.road.GeoPoint
import com.valdario.nextlimit.provider.osm.storage.RoadSegmentStore

import java.time.Duration
import java.time.Instant

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton whose fields carry memory between fixes: the throttle baseline, the last matched
 * state, and the last limit that passed the confidence threshold.
 */
@Singleton
class OfflineDrivingAssistService @Inject constructor(
    private val store: RoadSegmentStore,
    private val mapMatcher: StatefulMapMatcher,
    private val horizonAnalyzer: HorizonAnalyzer,
    private val travelTimeEstimator: TravelTimeEstimator,
    private val decelerationAdvisor: DecelerationAdvisor,
    private val configuration: DrivingAssistConfiguration,
    private val dispatchers: DispatcherProvider,
    private val debugLogger: SpeedLimitDebugLogger,
    private val dynamicRoadDataSource: DynamicRoadDataSource = EmptyDynamicRoadDataSource,
) : DrivingAssistService, OfflineDatasetActivationNotifier {
    private val mutableDiagnostics = MutableStateFlow(SpeedLimitDiagnostics())
    override val diagnostics: StateFlow<SpeedLimitDiagnostics> = mutableDiagnostics.asStateFlow()
    private val mutableState = MutableStateFlow<DrivingAssistState?>(null)
    override val state: StateFlow<DrivingAssistState?> = mutableState.asStateFlow()
    private val operationMutex = Mutex()
    /**
     * Starting at NO_DATASET makes the first prepare or updatePosition call open the store; once
     * READY it is not reopened until reset or datasetsChanged sets this back.
     */
    private var availability = SpeedLimitAvailability.NO_DATASET
    /**
     * Throttle baseline for shouldReuseLatest. It is set after a full match or a throttled
     * refresh, and cleared by unmatched fixes and reset.
     */
    private var latestPosition: VehicleLocation? = null
    /**
     * Last state built from a match, or refreshed by the throttle. retainedState never writes it,
     * so repeated decays always start from this state's updatedAt instead of compounding.
     */
    private var latestReliableState: DrivingAssistState? = null
    /**
     * Changes only when a matched limit passes both confidence checks, and survives unmatched
     * fixes until reset.
     */
    private var latestKnownCurrentSpeedLimit: SpeedLimitInfo? = null

    /**
     * Opens the store only if it is not READY. The published reason is the availability name, or
     * null once READY.
     */
    override suspend fun prepare(): SpeedLimitAvailability = withContext(dispatchers.io) {
        operationMutex.withLock {
            if (availability != SpeedLimitAvailability.READY) availability = store.open()
            publishDiagnostics(
                mutableDiagnostics.value.copy(
                    availability = availability,
                    reason = availability.takeUnless { it == SpeedLimitAvailability.READY }?.name,
                )
            )
            availability
        }
    }

    override suspend fun updatePosition(position: VehicleLocation): DrivingAssistState = withContext(dispatchers.io) {
        operationMutex.withLock {
            // The store is reopened on every fix while not READY, so a dataset that appears later
            // is picked up without calling prepare.
            if (availability != SpeedLimitAvailability.READY) availability = store.open()
            // No usable dataset: decays the last answer if one exists, otherwise publishes an
            // empty state.
            if (availability != SpeedLimitAvailability.READY) return@withLock unavailableState(position)
            // Fixes of these qualities skip matching entirely, and the last matched answer decays
            // with reason LOCATION_ plus the quality name.
            if (position.quality in UNRELIABLE_LOCATION_QUALITIES) {
                return@withLock retainedState(position.timestamp, position, "LOCATION_${position.quality}")
            }
            // Throttled fixes refresh only speed, timestamp and position; limits and changes stay
            // as they were. Refreshing updatedAt also restarts the decay clock. If there is no
            // reliable state yet, the fix falls through to full matching.
            if (shouldReuseLatest(position)) {
                latestReliableState?.let { state ->
                    val updated = state.copy(vehicleSpeedKph = position.speedMetersPerSecond?.toKilometersPerHour(), updatedAt = position.timestamp, vehiclePosition = position)
                    latestReliableState = updated
                    mutableState.value = updated
                    publishDiagnostics(mutableDiagnostics.value.copy(position = position, current = updated.currentSpeedLimit, next = updated.nextChange, upcoming = updated.upcomingChanges, reason = "THROTTLED"))
                    latestPosition = position
                    return@withLock updated
                }
            }
            val match = mapMatcher.match(position)
            when (match) {
                is MapMatchResult.Matched -> {
                    val horizon = horizonAnalyzer.analyze(match, position)
                    // Needs a non-null limit and both the limit's own confidence and the horizon's
                    // current confidence at 0.7 or more; either one at 0.69 marks the answer
                    // unreliable.
                    val currentIsReliable = horizon.current.value != null &&
                        horizon.current.confidence.isAtLeast(MIN_ACTIVE_ANSWER_CONFIDENCE) &&
                        horizon.currentConfidence.isAtLeast(MIN_ACTIVE_ANSWER_CONFIDENCE)
                    if (currentIsReliable) latestKnownCurrentSpeedLimit = horizon.current
                    val retainedCurrent = latestKnownCurrentSpeedLimit
                    // Falls back to the last reliable limit while the current answer is uncertain.
                    val usingLastKnownSpeedLimit = !currentIsReliable && retainedCurrent?.value != null
                    // checkNotNull cannot throw here, because usingLastKnownSpeedLimit already
                    // required retainedCurrent's value to be non-null.
                    val currentSpeedLimit = if (usingLastKnownSpeedLimit) checkNotNull(retainedCurrent) else horizon.current
                    val upcomingChanges = travelTimeEstimator.estimate(horizon.upcoming, position, match.match.confidence)
                    // Advice is computed only if the current confidence and the first upcoming
                    // change's confidence are both known and at least 0.7. For example, current
                    // 0.8 and first change 0.65 give Unknown. The `!!` is reached only after the
                    // preceding check proved a first element exists.
                    val decelerationAdvice = if (
                        !horizon.currentConfidence.isKnown ||
                        horizon.currentConfidence.value < MIN_ACTIVE_ANSWER_CONFIDENCE ||
                        upcomingChanges.firstOrNull()?.confidence?.isKnown != true ||
                        upcomingChanges.firstOrNull()!!.confidence.value < MIN_ACTIVE_ANSWER_CONFIDENCE
                    ) DecelerationAdvice.Unknown else decelerationAdvisor.advise(
                        currentSpeedKph = position.speedMetersPerSecond?.toKilometersPerHour(),
                        targetSpeedKph = upcomingChanges.firstOrNull()?.speedLimit?.value?.kilometersPerHour,
                        distanceMeters = upcomingChanges.firstOrNull()?.distanceMeters,
                        estimatedSeconds = upcomingChanges.firstOrNull()?.estimatedSeconds,
                    )
                    // The matched road's confidence and the horizon's confidence are stored
                    // separately; retainedState decays each of them.
                    val state = DrivingAssistState(
                        vehicleSpeedKph = position.speedMetersPerSecond?.toKilometersPerHour(),
                        currentSpeedLimit = currentSpeedLimit,
                        currentSpeedLimitIsLastKnown = usingLastKnownSpeedLimit,
                        upcomingChanges = upcomingChanges,
                        matchedRoad = match.match,
                        roadName = horizon.roadName,
                        confidence = horizon.currentConfidence,
                        updatedAt = position.timestamp,
                        decelerationAdvice = decelerationAdvice,
                        upcomingRoadWorks = horizon.upcomingRoadWorks,
                        upcomingSafetyZones = horizon.upcomingSafetyZones,
                        vehiclePosition = position,
                    )
                    // Baselines are updated before publishing, so the next fix can be throttled
                    // against this one.
                    latestPosition = position
                    latestReliableState = state
                    mutableState.value = state
                    // Dynamic data is read once, so all of its fields in this diagnostics value
                    // come from the same snapshot.
                    val dynamic = dynamicRoadDataSource.current.value
                    // A fresh diagnostics object replaces the previous one. Temporary restrictions
                    // are filtered to those active at the fix timestamp, and a region or version
                    // of "none" is reported as null.
                    publishDiagnostics(
                        SpeedLimitDiagnostics(
                            availability = availability,
                            position = position,
                            matchedSegment = match.match,
                            current = state.currentSpeedLimit,
                            next = state.nextChange,
                            upcoming = state.upcomingChanges,
                            candidates = match.candidates,
                            analyzedSegmentIds = horizon.analyzedSegmentIds,
                            analyzedSegmentCount = horizon.analyzedSegmentCount,
                            analyzedDistanceMeters = horizon.analyzedDistanceMeters,
                            configuredHorizonDistanceMeters = configuration.horizonDistanceMeters,
                            branchConfidence = horizon.branchConfidence,
                            horizonStopReason = horizon.stopReason.name,
                            horizonCacheHit = horizon.cacheHit,
                            activeTemporaryRestrictions = dynamic.restrictions.filter { it.isActiveAt(position.timestamp) },
                            upcomingRoadWorks = state.upcomingRoadWorks,
                            decelerationAdvice = state.decelerationAdvice,
                            dynamicRegionId = dynamic.regionId.takeIf { it != "none" },
                            dynamicDataVersion = dynamic.version.takeIf { it != "none" },
                        )
                    )
                    state
                }
                is MapMatchResult.Unmatched -> {
                    // An unmatched fix clears the throttle baseline, so the next fix goes through
                    // full map matching instead of reusing the old answer.
                    latestPosition = null
                    // Decays the previous answer and tags it with the matcher's reason and
                    // candidates. Without any previous answer, an empty state keeps the fix's
                    // speed.
                    if (latestReliableState != null) {
                        retainedState(position.timestamp, position, match.reason.name, match.candidates)
                    } else {
                        val state = emptyState(position.timestamp, position.speedMetersPerSecond?.toKilometersPerHour())
                        mutableState.value = state
                        publishDiagnostics(SpeedLimitDiagnostics(availability = availability, position = position, candidates = match.candidates, reason = match.reason.name))
                        state
                    }
                }
            }
        }
    }

    /**
     * Decays with a null position, so the published vehicle speed and position become null.
     */
    override suspend fun onPositionUnavailable(observedAt: Instant): DrivingAssistState = withContext(dispatchers.io) {
        operationMutex.withLock { retainedState(observedAt, null, "GPS_UNAVAILABLE") }
    }

    /**
     * Full teardown: the store is closed, collaborators are reset, every retained field is
     * cleared, and the published state goes back to null with default diagnostics.
     */
    override suspend fun reset() = withContext(dispatchers.io) {
        operationMutex.withLock {
            mapMatcher.reset()
            store.close()
            availability = SpeedLimitAvailability.NO_DATASET
            latestPosition = null
            latestReliableState = null
            latestKnownCurrentSpeedLimit = null
            mutableState.value = null
            horizonAnalyzer.reset()
            travelTimeEstimator.reset()
            publishDiagnostics(SpeedLimitDiagnostics())
        }
    }

    /**
     * Closes the store and resets collaborators so the next updatePosition reopens it. Unlike
     * reset, it keeps the retained states, the throttle baseline and the published flows.
     */
    override suspend fun datasetsChanged() = withContext(dispatchers.io) {
        operationMutex.withLock {
            store.close()
            mapMatcher.reset()
            horizonAnalyzer.reset()
            travelTimeEstimator.reset()
            availability = SpeedLimitAvailability.NO_DATASET
        }
    }

    /**
     * With no previous matched state, publishes an empty state and fresh diagnostics and returns
     * early.
     */
    private fun retainedState(observedAt: Instant, position: VehicleLocation?, reason: String, candidates: List<MapMatchCandidateDiagnostics> = emptyList()): DrivingAssistState {
        val previous = latestReliableState ?: run {
            val state = emptyState(observedAt)
            mutableState.value = state
            publishDiagnostics(SpeedLimitDiagnostics(availability = availability, position = position, candidates = candidates, reason = reason))
            return state
        }
        // A timestamp earlier than previous.updatedAt gives a negative duration, which is clamped
        // to 0 so the factor stays 1.
        val ageSeconds = Duration.between(previous.updatedAt, observedAt).seconds.coerceAtLeast(0L).toDouble()
        // Confidence of the retained answer fades linearly to zero over the outage window.
        val factor = (1.0 - ageSeconds / MAX_GPS_OUTAGE_SECONDS).coerceIn(0.0, 1.0)
        // The current limit is carried over unchanged but flagged as last known. ETAs are dropped
        // because they no longer match the elapsed time, and advice becomes Unknown.
        val decayed = previous.copy(
            vehicleSpeedKph = position?.speedMetersPerSecond?.toKilometersPerHour(),
            currentSpeedLimitIsLastKnown = true,
            upcomingChanges = previous.upcomingChanges.map { it.withConfidenceFactor(factor).copy(estimatedSeconds = null) },
            matchedRoad = previous.matchedRoad?.let { it.copy(confidence = it.confidence.withFactor(factor)) },
            confidence = previous.confidence.withFactor(factor),
            decelerationAdvice = DecelerationAdvice.Unknown,
            upcomingRoadWorks = previous.upcomingRoadWorks.map { it.copy(confidence = it.confidence.withFactor(factor)) },
            upcomingSafetyZones = previous.upcomingSafetyZones.map { it.copy(confidence = it.confidence.withFactor(factor)) },
            vehiclePosition = position,
        )
        mutableState.value = decayed
        // Copies the previous diagnostics, so fields such as the matched segment and horizon
        // details remain from the last full match.
        publishDiagnostics(mutableDiagnostics.value.copy(availability = availability, position = position, current = decayed.currentSpeedLimit, next = decayed.nextChange, upcoming = decayed.upcomingChanges, candidates = candidates, reason = reason))
        return decayed
    }

    /**
     * Used when the store is not READY; the availability name doubles as the reason.
     */
    private fun unavailableState(position: VehicleLocation): DrivingAssistState {
        if (latestReliableState != null) return retainedState(position.timestamp, position, availability.name)
        val state = emptyState(position.timestamp, position.speedMetersPerSecond?.toKilometersPerHour())
        mutableState.value = state
        publishDiagnostics(SpeedLimitDiagnostics(availability = availability, position = position, reason = availability.name))
        return state
    }

    /**
     * Shared fallback with an UNKNOWN limit, no changes, no road and NONE confidence.
     */
    private fun emptyState(observedAt: Instant, vehicleSpeedKph: Double? = null): DrivingAssistState {
        return DrivingAssistState(
            vehicleSpeedKph = vehicleSpeedKph,
            currentSpeedLimit = SpeedLimitInfo.UNKNOWN,
            upcomingChanges = emptyList(),
            matchedRoad = null,
            roadName = null,
            confidence = ProviderConfidence.NONE,
            updatedAt = observedAt,
        )
    }

    // Skips re-matching when a fix arrives shortly after the previous one without real movement or accuracy gain.
    private fun shouldReuseLatest(position: VehicleLocation): Boolean {
        val previous = latestPosition ?: return false
        val elapsedMs = Duration.between(previous.timestamp, position.timestamp).toMillis()
        // Only gaps from 0 to 750 ms qualify. An out-of-order fix with a negative gap always gets
        // a full match.
        if (elapsedMs !in 0 until MIN_MATCH_INTERVAL_MS) return false
        val distance = haversineMeters(
            GeoPoint(previous.latitude, previous.longitude),
            GeoPoint(position.latitude, position.longitude),
        )
        // Movement tolerance is the distance the reported speed allows, with a 3 m floor. For
        // example, 20 m/s over 500 ms allows 10 m, while a stationary vehicle allows 3 m.
        val possibleDistance = maxOf(3.0, (position.speedMetersPerSecond ?: 0.0) * elapsedMs / 1000.0)
        // The new accuracy value must be at least 80% of the previous one. With a previous value
        // of 10 m, a new 7 m is below 8 and forces a re-match.
        return distance < possibleDistance && position.accuracyMeters >= previous.accuracyMeters * 0.8
    }

    /**
     * Every diagnostics update goes through here, so the flow and the debug log receive the same
     * sequence of values.
     */
    private fun publishDiagnostics(value: SpeedLimitDiagnostics) {
        mutableDiagnostics.value = value
        debugLogger.record(value)
    }

}

/**
 * Age in seconds at which the decay factor reaches zero.
 */
private const val MAX_GPS_OUTAGE_SECONDS = 15.0
/**
 * Threshold applied both to trusting the current limit and to producing deceleration advice.
 */
private const val MIN_ACTIVE_ANSWER_CONFIDENCE = 0.7
/**
 * Exclusive upper bound, so gaps up to 750 ms can be throttled.
 */
private const val MIN_MATCH_INTERVAL_MS = 751L
