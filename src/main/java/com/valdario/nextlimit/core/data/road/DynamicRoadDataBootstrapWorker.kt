/*
 * Reloads the saved offline map state and keeps regions that have an installed version and a
 * lifecycle other than NOT_INSTALLED. It preloads road data for the region with the latest
 * updatedAt, then schedules a sync for each kept region. It returns success even when no region
 * qualifies.
 */
package com.valdario.nextlimit.core.data.road

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valdario.nextlimit.core.data.offline.OfflineMapStateStore
import com.valdario.nextlimit.core.domain.DynamicRoadDataRepository
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.model.OfflineMapLifecycle

class DynamicRoadDataBootstrapWorker(
    context: Context,
    parameters: WorkerParameters,
    private val stateStore: OfflineMapStateStore,
    private val scheduler: DynamicRoadDataSyncScheduler,
    private val repository: DynamicRoadDataRepository,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        stateStore.load()
        // Both conditions must hold, so a region that still has a version but is marked
        // NOT_INSTALLED is skipped.
        val installedRegions = stateStore.statuses.value.values
            .filter { it.installedVersion != null && it.lifecycle != OfflineMapLifecycle.NOT_INSTALLED }
        // Warm up the most recently updated region before scheduling periodic syncs for all of them.
        installedRegions.maxByOrNull { it.updatedAt }?.let { repository.load(it.regionId) }
        installedRegions.forEach { scheduler.schedule(it.regionId) }
        return Result.success()
    }
}
