/*
 * Turns index results into LocatedNode values. A node counts as used twice if its id is in the
 * junction array, and as a speed control if its id is in the other array. Both arrays must be
 * sorted ascending for binarySearch.
 */
package com.valdario.nextlimit.provider.osm.storage

internal class SortedNodeLookup(
    private val locations: SortedNodeLocationIndex,
    private val junctionNodeIds: LongArray,
    private val speedControlNodeIds: LongArray,
) : NodeLookup {
    override fun locate(nodeIds: List<Long>): List<LocatedNode> = locations.locate(nodeIds).map { node ->
        LocatedNode(
            id = node.id,
            latitudeE7 = node.latitudeE7,
            longitudeE7 = node.longitudeE7,
            usageCount = if (junctionNodeIds.binarySearch(node.id) >= 0) 2 else 1,
            isSpeedControl = speedControlNodeIds.binarySearch(node.id) >= 0,
        )
    }

    override fun close() {
        locations.close()
    }
}
