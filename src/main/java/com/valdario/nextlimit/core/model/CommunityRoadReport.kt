package com.valdario.nextlimit.core.model

import java.time.Instant

/**
 * One geolocated community observation. It is evidence only and never replaces the active limit.
 */
public data class CommunityRoadReport(
    val id: String,
    val position: GeoCoordinate,
    val segmentId: String?,
    val direction: TravelDirection?,
    val type: CommunityReportType,
    val reportedSpeedLimit: SpeedLimit?,
    val detectedSpeedLimit: SpeedLimit?,
    val timestamp: Instant,
    val status: CommunityReportStatus = CommunityReportStatus.PENDING,
) {
    init {
        // Only the id is checked; segmentId and both limits may be null.
        require(id.isNotBlank())
        // A new speed limit report must carry the reported limit; other types may leave it null.
        require(type != CommunityReportType.NEW_SPEED_LIMIT || reportedSpeedLimit != null)
    }
}
