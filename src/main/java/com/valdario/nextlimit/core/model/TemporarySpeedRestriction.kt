/*
 * Models a time-boxed speed limit placed on road segments or a geometry, matched by segment,
 * direction and instant.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

data class TemporarySpeedRestriction(
    val id: String,
    val segmentIds: Set<String>,
    val geometry: List<GeoCoordinate> = emptyList(),
    val speedLimit: SpeedLimit,
    val direction: TravelDirection? = null,
    val validFrom: Instant,
    val validUntil: Instant,
    val source: DynamicRoadDataSource,
    val confidence: ProviderConfidence,
    val updatedAt: Instant,
) {
    init {
        require(id.isNotBlank())
        // Must be locatable by segment ids or by geometry.
        require(segmentIds.isNotEmpty() || geometry.isNotEmpty())
        require(validUntil.isAfter(validFrom))
    }

    fun isActiveAt(now: Instant): Boolean {
        // Half-open window: active from validFrom, inactive once validUntil is reached.
        return !now.isBefore(validFrom) && now.isBefore(validUntil)
    }

    fun appliesTo(segmentId: String, travelDirection: TravelDirection, now: Instant): Boolean {
        // Only segment ids are checked, so geometry-only restrictions never match; a null
        // direction matches either way.
        return segmentId in segmentIds &&
            isActiveAt(now) &&
            (direction == null || direction == travelDirection)
    }
}
