/*
 * Pairs an optional official and an optional community speed limit.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.model.SpeedLimitInfo

private data class DynamicLimits(
    val official: SpeedLimitInfo?,
    val community: SpeedLimitInfo?,
)
