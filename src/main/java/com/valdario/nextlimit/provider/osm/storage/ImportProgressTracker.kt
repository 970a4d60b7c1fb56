/*
 * Turns byte counts from two passes over a source of known size into staged percentages for the
 * `emit` callback. The node pass maps to 0..45, the road pass to 45..95, `finalizing` gives 95 and
 * `complete` gives 100. The expected call order is `start`, `nodeBytesRead` repeatedly,
 * `startRoads`, `roadBytesRead` repeatedly, `finalizing`, then `complete`. Every call goes through
 * `publish`, which keeps the last emitted value so it can drop repeats and backward steps within a
 * stage.
 */
package com.valdario.nextlimit.provider.osm.storage

import com.valdario.nextlimit.core.domain.OfflineDatasetImportProgress
import com.valdario.nextlimit.core.model.OfflineIndexingStage

public class ImportProgressTracker(
    private val sourceBytes: Long,
    private val emit: (OfflineDatasetImportProgress) -> Unit,
) {
    private var lastProgress: OfflineDatasetImportProgress? = null

    init {
        // A positive size keeps the division in `weightedPercent` well defined.
        require(sourceBytes > 0L)
    }

    public fun start() {
        publish(OfflineIndexingStage.PREPARING_NODES, percent = 0)
    }

    public fun nodeBytesRead(bytesRead: Long) {
        publish(
            OfflineIndexingStage.PREPARING_NODES,
            weightedPercent(
                bytesRead = bytesRead,
                start = 0,
                weight = NODE_INDEX_WEIGHT,
            ),
        )
    }

    public fun startRoads() {
        publish(OfflineIndexingStage.BUILDING_ROADS, percent = NODE_INDEX_WEIGHT)
    }

    public fun roadBytesRead(bytesRead: Long) {
        publish(
            OfflineIndexingStage.BUILDING_ROADS,
            weightedPercent(
                bytesRead = bytesRead,
                start = NODE_INDEX_WEIGHT,
                weight = ROAD_INDEX_WEIGHT,
            ),
        )
    }

    public fun finalizing() {
        publish(
            OfflineIndexingStage.FINALIZING,
            percent = NODE_INDEX_WEIGHT + ROAD_INDEX_WEIGHT,
        )
    }

    public fun complete() {
        publish(OfflineIndexingStage.FINALIZING, percent = 100)
    }

    private fun weightedPercent(
        bytesRead: Long,
        start: Int,
        weight: Int,
    ): Int {
        // Reads past the declared size are clamped, so one pass never takes more than its own
        // weight.
        val boundedBytes = bytesRead.coerceIn(minimumValue = 0L, maximumValue = sourceBytes)
        val ratio = boundedBytes.toDouble() / sourceBytes.toDouble()
        // With `sourceBytes` 1000 and 500 road bytes read, the result is 45 + (0.5 * 50).toInt() =
        // 70.
        return start + (ratio * weight).toInt().coerceIn(0, weight)
    }

    private fun publish(
        stage: OfflineIndexingStage,
        percent: Int,
    ) {
        val progress = OfflineDatasetImportProgress(stage, percent)
        val last = lastProgress
        // Within one stage the percent never goes backward, but a stage change is always emitted
        // even at a lower percent.
        if (last?.stage == stage && percent < last.percent) return
        // Equal stage and percent, compared by value, means nothing is emitted again.
        if (progress == last) return
        lastProgress = progress
        emit(progress)
    }

    private companion object {
        const val NODE_INDEX_WEIGHT: Int = 45
        const val ROAD_INDEX_WEIGHT: Int = 50
        const val FINALIZING_START_PERCENT: Int = 95
    }
}
