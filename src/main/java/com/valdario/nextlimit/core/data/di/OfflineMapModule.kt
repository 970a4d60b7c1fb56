/*
 * Wires the offline map interfaces. The manager, the dataset package source and the update
 * scheduler are bound to WorkManager-based and HTTP-based classes. WorkManager itself is provided
 * here so that those classes can inject it.
 */
package com.valdario.nextlimit.core.data.di

import android.content.Context

import androidx.work.WorkManager

import com.valdario.nextlimit.core.data.offline.DatasetPackageSource
import com.valdario.nextlimit.core.data.offline.HttpDatasetPackageSource
import com.valdario.nextlimit.core.data.offline.WorkManagerOfflineMapManager
import com.valdario.nextlimit.core.data.offline.WorkManagerOfflineUpdateScheduler
import com.valdario.nextlimit.core.domain.OfflineMapManager
import com.valdario.nextlimit.core.domain.OfflineUpdateScheduler

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

@Module
abstract class OfflineMapModule {

    @Binds
    @Singleton
    abstract fun bindOfflineMapManager(
        manager: WorkManagerOfflineMapManager,
    ): OfflineMapManager

    @Binds
    @Singleton
    abstract fun bindPackageSource(
        source: HttpDatasetPackageSource,
    ): DatasetPackageSource

    @Binds
    @Singleton
    abstract fun bindOfflineUpdateScheduler(
        scheduler: WorkManagerOfflineUpdateScheduler,
    ): OfflineUpdateScheduler

    companion object {
        /**
         * getInstance returns the process-wide WorkManager for the application context.
         */
        @Provides
        @Singleton
        fun provideWorkManager(
            @ApplicationContext context: Context,
        ): WorkManager = WorkManager.getInstance(context)
    }
}
