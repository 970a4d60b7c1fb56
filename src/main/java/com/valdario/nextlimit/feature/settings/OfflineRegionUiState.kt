/*
 * Holds one offline map region for the settings UI. It pairs its version and sizes with the
 * installed version, lifecycle, byte and percent progress, indexing stage and any error.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.model.OfflineIndexingStage
import com.valdario.nextlimit.core.model.OfflineMapError
import com.valdario.nextlimit.core.model.OfflineMapLifecycle

data class OfflineRegionUiState(
    val id: String,
    val name: String,
    val version: String?,
    val installedVersion: String?,
    val sizeBytes: Long?,
    val downloadSizeBytes: Long?,
    val lifecycle: OfflineMapLifecycle,
    val downloadedBytes: Long,
    val totalBytes: Long?,
    val installationProgressPercent: Int?,
    val indexingProgressPercent: Int?,
    val indexingStage: OfflineIndexingStage?,
    val error: OfflineMapError?,
)
