/*
 * Schedules road-data downloads per region through WorkManager, using unique work names built from
 * the region id. Each region gets one immediate job and one twelve-hour periodic job. Both need a
 * connected network and retry with exponential backoff starting at fifteen minutes. schedule and
 * syncNow do nothing while the endpoint is blank, and cancel removes both jobs by the same names.
 */
package com.valdario.nextlimit.core.data.road

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WorkManagerDynamicRoadDataSyncScheduler @Inject constructor(
    private val workManager: WorkManager,
    private val endpoint: RoadDataEndpoint,
) : DynamicRoadDataSyncScheduler {
    /**
     * KEEP means that while a bootstrap is pending or running, later calls add nothing.
     */
    override fun bootstrap() {
        val request = OneTimeWorkRequestBuilder<DynamicRoadDataBootstrapWorker>().build()
        workManager.enqueueUniqueWork(
            "dynamic-road-data-bootstrap",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    override fun schedule(regionId: String) {
        // This check runs before validation, so with no endpoint even an invalid region id is
        // silently ignored.
        if (!endpoint.isConfigured) return
        require(REGION_ID_PATTERN.matches(regionId))
        // KEEP leaves an immediate sync already queued for this region alone, whereas syncNow uses
        // REPLACE to force a fresh run.
        enqueueImmediate(regionId, ExistingWorkPolicy.KEEP)
        val periodic = PeriodicWorkRequestBuilder<DynamicRoadDataSyncWorker>(
            12L,
            TimeUnit.HOURS,
        )
            .setInputData(workDataOf("dynamic_region_id" to regionId))
            .setConstraints(networkConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
        // UPDATE applies the new request to an existing periodic job instead of cancelling it.
        workManager.enqueueUniquePeriodicWork(
            periodicWorkName(regionId),
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic,
        )
    }

    override fun syncNow(regionId: String) {
        if (!endpoint.isConfigured) return
        require(REGION_ID_PATTERN.matches(regionId))
        enqueueImmediate(regionId, ExistingWorkPolicy.REPLACE)
    }

    /**
     * Unlike schedule and syncNow, cancel is not gated on the endpoint being configured.
     */
    override fun cancel(regionId: String) {
        require(REGION_ID_PATTERN.matches(regionId))
        workManager.cancelUniqueWork(immediateWorkName(regionId))
        workManager.cancelUniqueWork(periodicWorkName(regionId))
    }

    private fun enqueueImmediate(regionId: String, policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequestBuilder<DynamicRoadDataSyncWorker>()
            .setInputData(workDataOf("dynamic_region_id" to regionId))
            .setConstraints(networkConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
        workManager.enqueueUniqueWork(immediateWorkName(regionId), policy, request)
    }

    private fun networkConstraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * These names must stay in step with cancel. For example, region "north" gives
     * "dynamic-road-data-north-now".
     */
    private fun immediateWorkName(regionId: String): String = "dynamic-road-data-$regionId-now"

    private fun periodicWorkName(regionId: String): String = "dynamic-road-data-$regionId-periodic"
}
