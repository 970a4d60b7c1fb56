/*
 * The cached result of one walk, reused by the analyzer while the segment and the dynamic
 * signature are unchanged.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitInfo

/**
 * All distances are measured from the start of segmentId. analyzedSegmentIds may be truncated,
 * while analyzedSegmentCount keeps the full count.
 */
internal data class HorizonPlan(
    val segmentId: String,
    val current: SpeedLimitInfo,
    val roadName: String?,
    val changes: List<PlannedChange>,
    val analyzedSegmentIds: List<String>,
    val analyzedSegmentCount: Int,
    val analyzedDistanceFromSegmentStart: Double,
    val branchConfidence: ProviderConfidence,
    val stopReason: HorizonStopReason,
    val dynamicSignature: Int,
    val roadWorks: List<PlannedRoadWork>,
    val safetyZones: List<PlannedSafetyZone>,
)
