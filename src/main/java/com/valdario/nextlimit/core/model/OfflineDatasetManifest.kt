/*
 * Describes the current full dataset package for one region, plus optional diffs that lead to it.
 * Invalid field values make construction throw.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

data class OfflineDatasetManifest(
    val region: String,
    val version: String,
    val sizeBytes: Long,
    val checksumSha256: String,
    val packageUrl: String,
    val generatedAt: Instant,
    val schemaVersion: Int = 1,
    val diffs: List<OfflineDatasetDiff> = emptyList(),
) {
    init {
        require(REGION_ID_PATTERN.matches(region))
        require(version.isNotBlank())
        require(sizeBytes > 0)
        require(checksumSha256.isSha256())
        require(packageUrl.isNotBlank())
        require(schemaVersion > 0)
        // Every diff must end at this manifest's version, so applying any matching diff reaches
        // version. An empty list passes.
        require(diffs.all { it.toVersion == version })
    }
}
