/*
 * Records a speed limit change found ahead, placed by distance from its segment's start, with the
 * path's confidence.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitInfo

internal data class PlannedChange(
    val speedLimit: SpeedLimitInfo,
    val distanceFromSegmentStart: Double,
    val segmentId: String,
    val pathConfidence: ProviderConfidence
)
