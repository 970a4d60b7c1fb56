/*
 * Places a position on a road segment by id and name, with an optional offset along it.
 */
package com.valdario.nextlimit.core.model

import kotlin.math.absoluteValue

data class RoadPosition(
    val segmentId: String?,
    val roadName: String?,
    val distanceAlongSegmentMeters: Double? = null
) {
    init {
        // Null skips the check; zero passes, while negatives, NaN and infinities throw.
        distanceAlongSegmentMeters?.let { distance ->
            require(distance.absoluteValue <= Double.MAX_VALUE && distance >= 0.0) {
                "distanceAlongSegmentMeters must be null or a finite positive value"
            }
        }
    }
}
