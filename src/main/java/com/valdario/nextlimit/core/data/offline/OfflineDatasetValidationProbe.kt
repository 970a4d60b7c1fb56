/*
 * Holds the facts read from an offline dataset file and decides whether that file fits an expected
 * region and schema.
 */
package com.valdario.nextlimit.core.data.offline

internal data class OfflineDatasetValidationProbe(
    val schemaVersion: Int,
    val regionCode: String,
    val segmentCount: Long,
    val hasRoadSegments: Boolean,
    val hasSpatialIndex: Boolean,
    val hasFromNodeIndex: Boolean,
    val hasToNodeIndex: Boolean,
    val hasWayIndex: Boolean,
) {
    fun isValidFor(
        expectedRegion: String,
        expectedSchemaVersion: Int,
    ): Boolean {
        // All checks must pass; a matching region and schema with segmentCount 0 still fails.
        return schemaVersion == expectedSchemaVersion &&
            regionCode == expectedRegion &&
            segmentCount > 0L &&
            hasRoadSegments &&
            hasSpatialIndex &&
            hasFromNodeIndex &&
            hasToNodeIndex &&
            hasWayIndex
    }
}
