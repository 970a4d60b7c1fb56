/*
 * Runs one sync for a region, returning the bundle or a failure, and publishes progress as state.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DynamicRoadDataBundle

import kotlinx.coroutines.flow.StateFlow

interface DynamicRoadDataSynchronizer {
    val state: StateFlow<DynamicDataSyncState>

    suspend fun sync(regionId: String): Result<DynamicRoadDataBundle>
}
