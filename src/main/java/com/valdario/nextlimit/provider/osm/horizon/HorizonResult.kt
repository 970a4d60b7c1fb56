/*
 * Holds the result of one horizon pass as an immutable value: the current limit and its
 * confidence, upcoming limit changes, road works and safety zones, plus how much was analyzed and
 * why it stopped.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitChangeInfo
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.UpcomingRoadWork
import com.valdario.nextlimit.core.model.UpcomingSafetyZone

/**
 * No field is checked against another here.
 */
data class HorizonResult(
    val current: SpeedLimitInfo,
    val currentConfidence: ProviderConfidence,
    val upcoming: List<SpeedLimitChangeInfo>,
    val roadName: String?,
    val analyzedSegmentIds: List<String>,
    val analyzedSegmentCount: Int,
    val analyzedDistanceMeters: Double,
    val branchConfidence: ProviderConfidence,
    val stopReason: HorizonStopReason,
    val cacheHit: Boolean,
    val upcomingRoadWorks: List<UpcomingRoadWork>,
    val upcomingSafetyZones: List<UpcomingSafetyZone>
)
