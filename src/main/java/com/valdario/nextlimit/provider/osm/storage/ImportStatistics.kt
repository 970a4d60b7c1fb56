/*
 * Counts included segments and widens a bounding box, in degrees times 10^7, over all their
 * points. Before any point is seen, the minimums stay at `Int.MAX_VALUE` and the maximums at
 * `Int.MIN_VALUE`.
 */
package com.valdario.nextlimit.provider.osm.storage

import com.valdario.nextlimit.provider.osm.road.GeoPoint
import kotlin.math.roundToInt

internal class ImportStatistics {
    var segmentCount: Long = 0
        private set
    var minimumLatitudeE7: Int = Int.MAX_VALUE
        private set
    var maximumLatitudeE7: Int = Int.MIN_VALUE
        private set
    var minimumLongitudeE7: Int = Int.MAX_VALUE
        private set
    var maximumLongitudeE7: Int = Int.MIN_VALUE
        private set

    fun include(points: List<GeoPoint>) {
        // An empty point list still counts as a segment but leaves the box unchanged.
        segmentCount++
        points.forEach { point ->
            val latitudeE7 = (point.latitude * 10_000_000).roundToInt()
            val longitudeE7 = (point.longitude * 10_000_000).roundToInt()
            minimumLatitudeE7 = minOf(minimumLatitudeE7, latitudeE7)
            maximumLatitudeE7 = maxOf(maximumLatitudeE7, latitudeE7)
            minimumLongitudeE7 = minOf(minimumLongitudeE7, longitudeE7)
            maximumLongitudeE7 = maxOf(maximumLongitudeE7, longitudeE7)
        }
    }
}
