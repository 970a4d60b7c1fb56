/*
 * Translates simulator frames into the engine's motion and snapshot inputs, and turns its
 * decisions back into overlay labels. Speeds in km/h are divided by 3.6. A missing confidence
 * becomes UNKNOWN. Each upcoming change uses its own route id when it has one, otherwise the
 * frame's.
 */
@file:JvmName("DriveSimulationRunnerKt")

package com.valdario.nextlimit.feature.settings.simulator

import com.valdario.nextlimit.core.domain.AnnouncementDecision
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.RoadPosition
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Instant

private const val KILOMETERS_PER_HOUR_PER_METER_PER_SECOND = 3.6

/**
 * A fixed base instant makes frame offsets map to the same timestamps on every replay, so repeated
 * evaluations are deterministic.
 */
internal val SIMULATION_START: Instant = Instant.parse("2026-01-01T12:00:00Z")

internal fun SimulationFrame.toMotion(observedAt: Instant): VehicleMotion =
    VehicleMotion(
        speedMetersPerSecond = vehicleSpeedKph.toMetersPerSecond(),
        observedAt = observedAt,
        locationQuality = locationQuality,
    )

internal fun SimulationFrame.toSnapshot(observedAt: Instant): SpeedLimitSnapshot =
    SpeedLimitSnapshot(
        currentSpeedLimit = currentLimitKph?.let(::SpeedLimit),
        upcomingChanges = upcomingChanges.map { change -> change.toDomain(routeId) },
        roadPosition = routePosition(routeId = routeId),
        confidence = providerConfidence.toDomainConfidence(),
        providerHealth = providerHealth,
        observedAt = observedAt,
    )

/**
 * A change's own routeId overrides the frame default. Its anchorMeters becomes the distance along
 * the segment of its road position.
 */
private fun SimulationUpcomingChange.toDomain(defaultRouteId: String): SpeedLimitChange =
    SpeedLimitChange(
        speedLimit = targetLimitKph?.let(::SpeedLimit),
        distanceMeters = distanceMeters,
        confidence = confidence.toDomainConfidence(),
        roadPosition = routePosition(
            routeId = routeId ?: defaultRouteId,
            distanceAlongSegmentMeters = anchorMeters,
        ),
    )

/**
 * The second RoadPosition argument is always null from here, and the distance defaults to null for
 * frame-level positions.
 */
private fun routePosition(
    routeId: String,
    distanceAlongSegmentMeters: Double? = null,
): RoadPosition = RoadPosition(
    routeId,
    null,
    distanceAlongSegmentMeters,
)

private fun Double?.toDomainConfidence(): ProviderConfidence =
    this?.let(::ProviderConfidence) ?: ProviderConfidence.UNKNOWN

/**
 * 1 m/s equals 3.6 km/h, so 72 km/h becomes 20 m/s.
 */
internal fun Double.toMetersPerSecond(): Double = this / KILOMETERS_PER_HOUR_PER_METER_PER_SECOND

/**
 * Announce always gets the fixed reason LEAD_WINDOW_REACHED. Wait uses its reason's enum name.
 */
internal fun AnnouncementDecision.toUiState(): SimulationDecisionUiState =
    when (this) {
        is AnnouncementDecision.Announce -> SimulationDecisionUiState(
            kind = SimulationDecisionKind.SPEAK,
            reason = "LEAD_WINDOW_REACHED",
        )
        is AnnouncementDecision.Wait -> SimulationDecisionUiState(
            kind = SimulationDecisionKind.WAIT,
            reason = reason.name,
        )
        is AnnouncementDecision.Skip -> SimulationDecisionUiState(
            kind = SimulationDecisionKind.SKIP,
            reason = buildString {
                append(reason.name)
                // Skip adds the reliability failure only when present, giving e.g. "A / B" rather
                // than just "A".
                reliabilityFailure?.let { failure -> append(" / ").append(failure.name) }
            },
        )
    }
