/*
 * Records a road work zone ahead with its travel direction, its segment and offset from that
 * segment's start, and the confidence of the path to it.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.RoadWorkZone
import com.valdario.nextlimit.core.model.TravelDirection

internal data class PlannedRoadWork(
    val roadWork: RoadWorkZone,
    val distanceFromSegmentStart: Double,
    val segmentId: String,
    val direction: TravelDirection,
    val pathConfidence: ProviderConfidence
)
