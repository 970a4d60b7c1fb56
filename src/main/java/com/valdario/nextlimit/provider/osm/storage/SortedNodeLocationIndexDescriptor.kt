/*
 * Record count and first node id of each block, passed from the writer to the reader.
 */
package com.valdario.nextlimit.provider.osm.storage

internal data class SortedNodeLocationIndexDescriptor(
    val recordCount: Long,
    val blockFirstNodeIds: LongArray,
)
