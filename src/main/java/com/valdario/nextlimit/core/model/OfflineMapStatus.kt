/*
 * Holds one region's offline map state and rejects, at construction, any status whose region id
 * fails the shared pattern, whose byte counts are negative or zero, or whose percentages fall
 * outside 0 to 100.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

data class OfflineMapStatus(
    val regionId: String,
    val lifecycle: OfflineMapLifecycle = OfflineMapLifecycle.NOT_INSTALLED,
    val installedVersion: String? = null,
    val availableVersion: String? = null,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val installationProgressPercent: Int? = null,
    val indexingProgressPercent: Int? = null,
    val indexingStage: OfflineIndexingStage? = null,
    val error: OfflineMapError? = null,
    val updatedAt: Instant = Instant.EPOCH
) {
    init {
        require(REGION_ID_PATTERN.matches(regionId))
        require(downloadedBytes >= 0L)
        // An unknown total must be null, since zero is rejected; downloadedBytes is never compared
        // with totalBytes here.
        require(totalBytes == null || totalBytes > 0L)
        require(installationProgressPercent == null || installationProgressPercent in 0..100)
        require(indexingProgressPercent == null || indexingProgressPercent in 0..100)
    }
}
