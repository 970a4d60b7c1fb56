/*
 * Describes a time-bounded road work zone on segments or geometry, optionally limited to one
 * direction and carrying a temporary speed limit.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

data class RoadWorkZone(
    val id: String,
    val segmentIds: Set<String>,
    val geometry: List<GeoCoordinate> = emptyList(),
    val direction: TravelDirection? = null,
    val validFrom: Instant,
    val validUntil: Instant,
    val temporarySpeedLimit: SpeedLimit? = null,
    val description: String? = null,
    val source: DynamicRoadDataSource,
    val confidence: ProviderConfidence,
    val updatedAt: Instant
) {
    init {
        require(id.isNotBlank())
        // A zone needs at least one segment id or one geometry point.
        require(segmentIds.isNotEmpty() || geometry.isNotEmpty())
        require(validUntil.isAfter(validFrom))
    }

    /**
     * The window is half-open: active from validFrom inclusive until validUntil exclusive.
     */
    fun isActiveAt(now: Instant): Boolean = !now.isBefore(validFrom) && now.isBefore(validUntil)

    /**
     * A null direction matches both ways; a zone with only geometry and no segment ids never
     * matches here.
     */
    fun appliesTo(
        segmentId: String,
        travelDirection: TravelDirection,
        now: Instant
    ): Boolean = segmentId in segmentIds &&
        isActiveAt(now) &&
        (direction == null || direction == travelDirection)
}
