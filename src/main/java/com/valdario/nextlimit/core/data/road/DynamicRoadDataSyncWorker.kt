/*
 * Runs one sync for the region id given in the work input. A missing id, or one that fails
 * REGION_ID_PATTERN, ends in permanent failure.
 */
package com.valdario.nextlimit.core.data.road

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valdario.nextlimit.core.domain.DynamicRoadDataSynchronizer

class DynamicRoadDataSyncWorker(
    context: Context,
    parameters: WorkerParameters,
    private val synchronizer: DynamicRoadDataSynchronizer,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val regionId = inputData.getString(KEY_REGION_ID)
            ?.takeIf { REGION_ID_PATTERN.matches(it) }
            ?: return Result.failure()
        return synchronizer.sync(regionId).fold(
            onSuccess = { Result.success() },
            onFailure = {
                if (runAttemptCount < MAXIMUM_RETRIES) Result.retry() else Result.failure()
            },
        )
    }
}
