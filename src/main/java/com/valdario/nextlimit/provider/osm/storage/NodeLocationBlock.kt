/*
 * Binary-searches a big-endian byte array of fixed 16-byte records, each an 8-byte id followed by
 * 4-byte latitude and 4-byte longitude. The records must be sorted by ascending id.
 */
package com.valdario.nextlimit.provider.osm.storage

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class NodeLocationBlock(
    bytes: ByteArray,
    private val recordCount: Int,
) {
    private val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)

    /**
     * Returns null when `recordCount` is zero or the id is absent. Otherwise it returns the
     * record's coordinates.
     */
    fun find(nodeId: Long): IndexedNodeLocation? {
        var lower = 0
        var upper = recordCount - 1
        while (lower <= upper) {
            // Unsigned shift halves the sum correctly even if it exceeds `Int.MAX_VALUE`.
            val middle = (lower + upper) ushr 1
            // Each record is a 16-byte node id followed by the latitude and longitude.
            val offset = middle * 16
            // Record 3 starts at byte 48; its coordinates follow at 56 and 60.
            val candidate = buffer.getLong(offset)
            when {
                candidate < nodeId -> lower = middle + 1
                candidate > nodeId -> upper = middle - 1
                else ->
                    return IndexedNodeLocation(
                        id = candidate,
                        latitudeE7 = buffer.getInt(offset + Long.SIZE_BYTES),
                        longitudeE7 = buffer.getInt(offset + Long.SIZE_BYTES + Int.SIZE_BYTES),
                    )
            }
        }
        return null
    }
}
