/*
 * Pairs a previously matched road segment with the fractional position recorded along it.
 */
package com.valdario.nextlimit.provider.osm.matching

import com.valdario.nextlimit.provider.osm.road.RoadSegment

internal data class PreviousMatch(
    val segment: RoadSegment,
    val fractionAlongSegment: Double,
)
