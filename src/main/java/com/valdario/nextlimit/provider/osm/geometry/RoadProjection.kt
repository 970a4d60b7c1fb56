/*
 * Gives a point's offset from a polyline, its distance and fraction along it, and the nearest
 * piece's bearing.
 */
package com.valdario.nextlimit.provider.osm.geometry

data class RoadProjection(
    val distanceFromRoadMeters: Double,
    val distanceAlongSegmentMeters: Double,
    val fractionAlongSegment: Double,
    val segmentBearingDegrees: Double,
)
