/*
 * Writes node records in one pass to the file that SortedNodeLocationIndex reads, and records the
 * id of every 256th record as a block start. finish closes the output and returns the descriptor
 * the reader needs. Calling append after closing fails.
 */
package com.valdario.nextlimit.provider.osm.storage

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Singolo passaggio: i nodi devono arrivare in ordine crescente.
 * Formato record: id=i64, lat=i32, lon=i32, senza padding.
 */
internal class SortedNodeLocationIndexWriter(
    private val target: File,
) : Closeable {
    private val output = DataOutputStream(
        FileOutputStream(target).buffered(WRITE_BUFFER_BYTES),
    )

    private val blockFirstNodeIds = ArrayList<Long>()
    private var recordCount = 0L
    private var previousNodeId = Long.MIN_VALUE
    private var closed = false

    fun append(nodeId: Long, latitudeE7: Int, longitudeE7: Int) {
        check(!closed)

        // Ids must strictly increase, because the reader's binary searches depend on it. The first
        // record skips this check.
        if (recordCount > 0 && nodeId <= previousNodeId) {
            throw NonMonotonicNodeIdsException(previousNodeId, nodeId)
        }

        // 256 records per block, as read back by SortedNodeLocationIndex
        if (recordCount % 256L == 0L) {
            blockFirstNodeIds += nodeId
        }

        output.writeLong(nodeId)
        output.writeInt(latitudeE7)
        output.writeInt(longitudeE7)

        previousNodeId = nodeId
        recordCount++
    }

    fun finish(): SortedNodeLocationIndexDescriptor {
        close()
        // This check runs after closing, so an empty index still leaves the file closed.
        check(recordCount > 0) { "PBF contains no node" }
        return SortedNodeLocationIndexDescriptor(
            recordCount = recordCount,
            blockFirstNodeIds = blockFirstNodeIds.toLongArray(),
        )
    }

    override fun close() {
        // The flag makes close idempotent, so calling close after finish does nothing.
        if (!closed) {
            closed = true
            output.close()
        }
    }

    private companion object {
        const val WRITE_BUFFER_BYTES = 1 shl 20
    }
}
