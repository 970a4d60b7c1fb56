/*
 * Schedules dynamic road data sync when the process starts and gives WorkManager a configuration
 * whose workers are built by the injected factory.
 */
package com.valdario.nextlimit

import androidx.work.Configuration
import com.valdario.nextlimit.core.data.offline.NextLimitWorkerFactory
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * App-level bootstrap entry point.
 *
 * Hilt initialization starts here, and dynamic road data sync is bootstrapped on creation.
 */
@HiltAndroidApp
class NextLimitApplication : Hilt_NextLimitApplication(), Configuration.Provider {
    @Inject lateinit var dynamicRoadDataSyncScheduler: DynamicRoadDataSyncScheduler
    @Inject lateinit var workerFactory: NextLimitWorkerFactory

    override fun onCreate() {
        // Hilt fills the injected fields during super.onCreate(), so bootstrap() must come after
        // it.
        super.onCreate()
        dynamicRoadDataSyncScheduler.bootstrap()
    }

    /**
     * A new Configuration is built on each read, and each one routes worker creation through
     * workerFactory.
     */
    override val workManagerConfiguration: Configuration
        get() =
            Configuration.Builder()
                .setWorkerFactory(workerFactory)
                .build()
}
