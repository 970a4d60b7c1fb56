/*
 * Records a safety zone by id, where it starts on its segment, and path confidence.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.model.ProviderConfidence

internal data class PlannedSafetyZone(
    val id: String,
    val zoneStartDistanceFromSegmentStart: Double,
    val pathConfidence: ProviderConfidence
)
