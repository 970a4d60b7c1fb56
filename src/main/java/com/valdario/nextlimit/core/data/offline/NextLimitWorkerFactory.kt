/*
 * Builds the app's WorkManager workers by matching the requested class name against four worker
 * types and constructing each one with dependencies taken from injected providers. Each provider
 * is resolved only inside the branch for the matched worker, so creating one worker never resolves
 * dependencies that only the other workers use. The offline state store and the road-data sync
 * scheduler are passed to both the offline download worker and the road-data bootstrap worker.
 */
package com.valdario.nextlimit.core.data.offline

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.valdario.nextlimit.core.data.road.DynamicRoadDataBootstrapWorker
import com.valdario.nextlimit.core.data.road.DynamicRoadDataSyncWorker
import com.valdario.nextlimit.core.domain.DynamicRoadDataRepository
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.domain.DynamicRoadDataSynchronizer
import com.valdario.nextlimit.core.domain.OfflineMapManager
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import javax.inject.Inject
import javax.inject.Provider

class NextLimitWorkerFactory @Inject constructor(
    private val installer: Provider<OfflineDatasetInstaller>,
    private val stateStore: Provider<OfflineMapStateStore>,
    private val offlineMapManager: Provider<OfflineMapManager>,
    private val preferencesRepository: Provider<UserPreferencesRepository>,
    private val dynamicSynchronizer: Provider<DynamicRoadDataSynchronizer>,
    private val dynamicSyncScheduler: Provider<DynamicRoadDataSyncScheduler>,
    private val dynamicRoadDataRepository: Provider<DynamicRoadDataRepository>,
) : WorkerFactory() {
    /**
     * Matches on the fully qualified Java class name that WorkManager passes in; an unknown name
     * returns null, which lets WorkManager fall back to its default reflective creation.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? = when (workerClassName) {
        OfflineMapDownloadWorker::class.java.name -> OfflineMapDownloadWorker(
            appContext,
            workerParameters,
            installer.get(),
            stateStore.get(),
            dynamicSyncScheduler.get(),
        )
        OfflineMapUpdateWorker::class.java.name -> OfflineMapUpdateWorker(
            appContext,
            workerParameters,
            offlineMapManager.get(),
            preferencesRepository.get(),
        )
        // The sync worker gets only the synchronizer, while the bootstrap worker below also
        // receives the state store, the scheduler and the repository.
        DynamicRoadDataSyncWorker::class.java.name -> DynamicRoadDataSyncWorker(
            appContext,
            workerParameters,
            dynamicSynchronizer.get(),
        )
        DynamicRoadDataBootstrapWorker::class.java.name -> DynamicRoadDataBootstrapWorker(
            appContext,
            workerParameters,
            stateStore.get(),
            dynamicSyncScheduler.get(),
            dynamicRoadDataRepository.get(),
        )
        else -> null
    }
}
