/*
 * Carries aggregated community evidence for one route segment; the init block throws
 * IllegalArgumentException on invalid values, so every constructed instance satisfies these
 * checks.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

/**
 * Aggregated moderated community information attached to one route segment.
 */
public data class CommunityEvidence(
    val reportId: String,
    val segmentId: String,
    val direction: TravelDirection?,
    val speedLimit: SpeedLimit?,
    val reports: Int,
    val confirmations: Int,
    val disputes: Int,
    val firstReportedAt: Instant,
    val lastReportedAt: Instant,
    val geographicConsistency: Double,
) {
    init {
        require(reportId.isNotBlank() && segmentId.isNotBlank())
        require(reports >= 0 && confirmations >= 0 && disputes >= 0)
        require(geographicConsistency in 0.0..1.0)
        // Equal instants pass, so evidence whose first and last report times match is valid.
        require(!lastReportedAt.isBefore(firstReportedAt))
    }
}
