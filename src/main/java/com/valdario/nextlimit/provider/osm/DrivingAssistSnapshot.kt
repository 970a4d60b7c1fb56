/*
 * Converts the analyzer's DrivingAssistState into the SpeedLimitSnapshot the UI reads, and
 * withholds anything below the confidence threshold. Whether the current limit is presented
 * decides which source and confidence are reported with it. Upcoming changes are filtered against
 * the same threshold before they are mapped into SpeedLimitChange records.
 */
package com.valdario.nextlimit.provider.osm

import com.valdario.nextlimit.core.model.DrivingAssistState
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.RoadPosition
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.SpeedLimitSource

private const val SNAPSHOT_BUFFER_CAPACITY = 1

/**
 * The bound is inclusive: a confidence of exactly 0.7 is presented, while 0.69 is withheld.
 */
private const val MINIMUM_PRESENTATION_CONFIDENCE = 0.7

/** Converts the analyzer's complete internal state into the UI-safe snapshot. */
fun DrivingAssistState.toSnapshot(providerHealth: ProviderHealth): SpeedLimitSnapshot {
    // A last known limit is always presented; a fresh one only when both the
    // combined confidence and the limit's own confidence reach the threshold.
    val isPresentable = currentSpeedLimitIsLastKnown || (
        confidence.isKnown &&
            confidence.value >= MINIMUM_PRESENTATION_CONFIDENCE &&
            currentSpeedLimit.confidence.isKnown &&
            currentSpeedLimit.confidence.value >= MINIMUM_PRESENTATION_CONFIDENCE
        )
    // A null here hides the current limit, and the last-known flag, source and confidence below
    // all follow from it; a last known limit whose value is null still ends up hidden.
    val presentedCurrentSpeedLimit = if (isPresentable) currentSpeedLimit.value else null
    // With no matched road the snapshot has no road position, but each upcoming change still gets
    // a position built from its own segmentId and the current roadName.
    val roadPosition = matchedRoad?.let {
        RoadPosition(
            segmentId = it.segmentId,
            roadName = roadName,
            distanceAlongSegmentMeters = it.distanceAlongSegmentMeters,
        )
    }
    // Upcoming changes need a non-null limit as well as a known confidence of at least 0.7.
    return SpeedLimitSnapshot(
        currentSpeedLimit = presentedCurrentSpeedLimit,
        currentSpeedLimitIsLastKnown = currentSpeedLimitIsLastKnown && presentedCurrentSpeedLimit != null,
        upcomingChanges = upcomingChanges
            .filter { change ->
                change.speedLimit.value != null &&
                    change.confidence.isKnown &&
                    change.confidence.value >= MINIMUM_PRESENTATION_CONFIDENCE
            }
            .map { change ->
                SpeedLimitChange(
                    speedLimit = change.speedLimit.value,
                    distanceMeters = change.distanceMeters,
                    confidence = change.confidence,
                    roadPosition = RoadPosition(
                        segmentId = change.segmentId,
                        roadName = roadName,
                    ),
                    estimatedSeconds = change.estimatedSeconds,
                    source = change.speedLimit.source,
                )
            },
        upcomingSafetyZones = upcomingSafetyZones,
        roadPosition = roadPosition,
        confidence = confidence,
        providerHealth = providerHealth,
        observedAt = updatedAt,
        currentSpeedLimitSource = if (presentedCurrentSpeedLimit == null) {
            // A withheld limit reports UNKNOWN, so no source is shown for an absent value.
            SpeedLimitSource.UNKNOWN
        } else {
            currentSpeedLimit.source
        },
        currentSpeedLimitConfidence = if (presentedCurrentSpeedLimit != null && !currentSpeedLimitIsLastKnown) {
            // Only a fresh limit that is presented carries its own confidence; a last known limit
            // is displayed but reports NONE.
            currentSpeedLimit.confidence
        } else {
            ProviderConfidence.NONE
        },
        vehicleSpeedKph = vehicleSpeedKph,
        decelerationAdvice = decelerationAdvice,
    )
}
