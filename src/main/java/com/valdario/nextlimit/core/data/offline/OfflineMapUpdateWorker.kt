/*
 * Background job that, if the user has enabled automatic offline updates, checks for map updates
 * and then starts a download for each region the manager reports as UPDATE_AVAILABLE.
 */
package com.valdario.nextlimit.core.data.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valdario.nextlimit.core.domain.OfflineMapManager
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import kotlinx.coroutines.flow.first

class OfflineMapUpdateWorker(
    context: Context,
    parameters: WorkerParameters,
    private val manager: OfflineMapManager,
    private val preferencesRepository: UserPreferencesRepository,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val preferences = preferencesRepository.preferences.first()
        // Turning updates off counts as success, so WorkManager does not retry.
        if (!preferences.offlineAutomaticUpdatesEnabled) return Result.success()
        val checkResult = manager.checkForUpdates()
        // Only a failed check leads to a retry, and the whole job runs again later.
        if (checkResult.isFailure) return Result.retry()
        manager.statuses.value.values
            .filter { it.lifecycle == OfflineMapLifecycle.UPDATE_AVAILABLE }
            .forEach { manager.download(it.regionId) }
        return Result.success()
    }
}
