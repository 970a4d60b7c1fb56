/*
 * Matches the periodic offline map update check to the enabled flag and network policy passed in.
 * Disabling cancels the named unique work. Enabling schedules OfflineMapUpdateWorker every 24
 * hours under network and storage constraints.
 */
package com.valdario.nextlimit.core.data.offline

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.valdario.nextlimit.core.domain.OfflineUpdateScheduler
import com.valdario.nextlimit.core.model.OfflineUpdateNetworkPolicy
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WorkManagerOfflineUpdateScheduler @Inject constructor(
    private val workManager: WorkManager,
) : OfflineUpdateScheduler {
    override fun reconcile(enabled: Boolean, networkPolicy: OfflineUpdateNetworkPolicy) {
        if (!enabled) {
            workManager.cancelUniqueWork(PERIODIC_WORK_NAME)
            return
        }

        // WIFI_ONLY requires an unmetered network, and any other policy accepts any connection.
        // The work also waits while storage is low.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (networkPolicy == OfflineUpdateNetworkPolicy.WIFI_ONLY) {
                    NetworkType.UNMETERED
                } else {
                    NetworkType.CONNECTED
                },
            )
            .setRequiresStorageNotLow(true)
            .build()
        val work = PeriodicWorkRequestBuilder<OfflineMapUpdateWorker>(UPDATE_INTERVAL_HOURS, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        // UPDATE changes the spec of already scheduled work with this name in place instead of
        // cancelling it.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            work,
        )
    }

    private companion object {
        const val PERIODIC_WORK_NAME = "offline-map-update-check"
        const val UPDATE_INTERVAL_HOURS = 24L
    }
}
