/*
 * Builds a community road report from the latest driving state and hands it to the repository.
 * submit reads the current state once and requires a vehicle position. It takes the matched-road
 * details when present, and runCatching turns every failure, including missing state or position,
 * into a failed Result.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.CommunityReportType
import com.valdario.nextlimit.core.model.CommunityRoadReport
import com.valdario.nextlimit.core.model.GeoCoordinate
import com.valdario.nextlimit.core.model.SpeedLimit
import java.util.UUID

class DefaultCommunityReportingService(
    private val drivingAssistService: DrivingAssistService,
    private val repository: CommunityReportRepository,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) : CommunityReportingService {
    override suspend fun submit(
        type: CommunityReportType,
        reportedSpeedLimit: SpeedLimit?,
    ): Result<CommunityRoadReport> = runCatching {
        val driving = drivingAssistService.state.value
            ?: throw IllegalArgumentException("Driving state unavailable")
        val position = driving.vehiclePosition
            ?: throw IllegalArgumentException("Vehicle position unavailable")
        repository.submit(
            CommunityRoadReport(
                id = idGenerator(),
                position = GeoCoordinate(position.latitude, position.longitude),
                segmentId = driving.matchedRoad?.segmentId,
                direction = driving.matchedRoad?.direction,
                type = type,
                reportedSpeedLimit = reportedSpeedLimit,
                detectedSpeedLimit = driving.currentSpeedLimit.value,
                timestamp = position.timestamp,
            ),
        )
    }
}
