/*
 * Looks up node locations in a file of 16-byte records sorted by id, read in blocks of 256
 * records. A binary search over each block's first id picks the block, which is read from disk on
 * first use and then cached. Ids that fall before the first block, or for which the block returns
 * null, are left out of the result.
 */
package com.valdario.nextlimit.provider.osm.storage

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

private const val BLOCK_CACHE_COUNT = 256
private const val BYTES_PER_RECORD = 16
private const val CACHE_LOAD_FACTOR = 0.75F
private const val RECORDS_PER_BLOCK = 256L

internal class SortedNodeLocationIndex(
    source: File,
    private val descriptor: SortedNodeLocationIndexDescriptor,
) : Closeable {
    private val input = RandomAccessFile(source, "r")

    /**
     * Access-ordered map that evicts the least recently used block once more than 256 blocks are
     * held.
     */
    private val blocks = object : LinkedHashMap<Int, NodeLocationBlock>(
        BLOCK_CACHE_COUNT,
        CACHE_LOAD_FACTOR,
        true,
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, NodeLocationBlock>?): Boolean = size > BLOCK_CACHE_COUNT
    }

    init {
        require(source.length() == descriptor.recordCount * BYTES_PER_RECORD.toLong())
        // One first id per block, counting a partial last block, so 300 records need 2 ids.
        require(descriptor.blockFirstNodeIds.size == ((descriptor.recordCount + RECORDS_PER_BLOCK - 1) / RECORDS_PER_BLOCK).toInt())
    }

    fun locate(nodeIds: List<Long>): List<IndexedNodeLocation> = buildList(nodeIds.size) {
        nodeIds.mapNotNullTo(this, ::find)
    }

    private fun find(nodeId: Long): IndexedNodeLocation? {
        val blockIndex = descriptor.blockFirstNodeIds.floorIndex(nodeId)
        if (blockIndex < 0) return null
        return block(blockIndex).find(nodeId)
    }

    private fun block(blockIndex: Int): NodeLocationBlock = blocks.getOrPut(blockIndex) {
        val firstRecord = blockIndex * RECORDS_PER_BLOCK
        // The last block may be short: with 300 records, block 1 holds 44.
        val recordCount = minOf(RECORDS_PER_BLOCK, descriptor.recordCount - firstRecord).toInt()
        val bytes = ByteArray(recordCount * BYTES_PER_RECORD)
        input.seek(firstRecord * BYTES_PER_RECORD)
        input.readFully(bytes)
        NodeLocationBlock(bytes, recordCount)
    }

    override fun close() {
        blocks.clear()
        input.close()
    }
}

/** Index of the last element not greater than [value], or -1 if every element is greater. */
private fun LongArray.floorIndex(value: Long): Int {
    val result = binarySearch(value)
    // A miss returns minus the insertion point minus one, so this yields the insertion point minus
    // one: in [10, 20], 15 gives 0 and 5 gives -1.
    return if (result >= 0) result else -result - 2
}
