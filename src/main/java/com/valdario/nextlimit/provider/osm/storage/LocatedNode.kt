/*
 * Node resolved by a lookup, with its usage count and a speed-control flag. Coordinates are stored
 * as degrees times 10^7, and the getters divide them back into degrees.
 */
package com.valdario.nextlimit.provider.osm.storage

internal data class LocatedNode(
    val id: Long,
    val latitudeE7: Int,
    val longitudeE7: Int,
    val usageCount: Int,
    val isSpeedControl: Boolean,
) {
    val latitude: Double
        get() = latitudeE7 / 10_000_000.0

    val longitude: Double
        get() = longitudeE7 / 10_000_000.0
}
