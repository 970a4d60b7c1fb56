package com.valdario.nextlimit.provider.osm.storage

/**
 * Node id with its coordinates in degrees times 10^7.
 */
public data class IndexedNodeLocation(
    val id: Long,
    val latitudeE7: Int,
    val longitudeE7: Int,
)
