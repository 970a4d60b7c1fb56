/*
 * Builds an integer box, in degrees times 10^7, around a point for range queries on stored
 * coordinates.
 */
package com.valdario.nextlimit.provider.osm.storage

import kotlin.math.cos
import kotlin.math.roundToInt

internal data class SearchBounds(
    val minLatitudeE7: Int,
    val maxLatitudeE7: Int,
    val minLongitudeE7: Int,
    val maxLongitudeE7: Int,
) {
    companion object {
        fun around(
            latitude: Double,
            longitude: Double,
            radiusMeters: Double,
        ): SearchBounds {
            // Radii outside 10..500 metres are clamped, which caps how large a query box can get.
            val safeRadius = radiusMeters.coerceIn(10.0, 500.0)
            // Approximate meters per degree of latitude.
            val latitudeDelta = safeRadius / 111_320.0
            // Degrees of longitude shrink by cos(latitude). The 0.1 floor keeps the longitude span
            // at most ten times the latitude span near the poles.
            val longitudeScale =
                cos(Math.toRadians(latitude))
                    .coerceAtLeast(0.1)
            // At latitude 60 with 100 m, `latitudeDelta` is about 0.000898 and `longitudeDelta`
            // about 0.001797.
            val longitudeDelta = safeRadius / (111_320.0 * longitudeScale)
            return SearchBounds(
                minLatitudeE7 = ((latitude - latitudeDelta) * 1E7).roundToInt(),
                maxLatitudeE7 = ((latitude + latitudeDelta) * 1E7).roundToInt(),
                minLongitudeE7 = ((longitude - longitudeDelta) * 1E7).roundToInt(),
                maxLongitudeE7 = ((longitude + longitudeDelta) * 1E7).roundToInt(),
            )
        }
    }
}
