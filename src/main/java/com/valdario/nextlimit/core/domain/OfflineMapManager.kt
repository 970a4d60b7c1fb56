package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.OfflineCatalog
import com.valdario.nextlimit.core.model.OfflineMapStatus
import kotlinx.coroutines.flow.StateFlow

/** Manages the offline catalog and region downloads. */
interface OfflineMapManager {
    /** Observable map of statuses keyed by region id. */
    val statuses: StateFlow<Map<String, OfflineMapStatus>>

    /** Observable stream of the offline catalog. */
    val catalog: StateFlow<OfflineCatalog>

    /** Refreshes the offline catalog. */
    suspend fun refreshCatalog(): Result<OfflineCatalog>

    /** Starts the download for the provided region identifier. */
    suspend fun download(regionId: String): Result<Unit>

    /** Pauses the download for the provided region identifier. */
    suspend fun pause(regionId: String): Result<Unit>

    /** Resumes the download for the provided region identifier. */
    suspend fun resume(regionId: String): Result<Unit>

    /** Cancels the download for the provided region identifier. */
    suspend fun cancel(regionId: String): Result<Unit>

    /** Removes the downloaded region identified by the provided region identifier. */
    suspend fun delete(regionId: String): Result<Unit>

    /** Checks for offline map updates. */
    suspend fun checkForUpdates(): Result<Unit>
}
