/*
 * Binds the dynamic road data and community report interfaces to their implementations: file-based
 * storage, an HTTP remote source, a default synchronizer and a WorkManager-based sync scheduler.
 * FileDynamicRoadDataRepository is published twice, once as the repository and once as
 * DynamicRoadDataSource.
 */
package com.valdario.nextlimit.core.data.di

import com.valdario.nextlimit.core.data.road.DefaultDynamicRoadDataSynchronizer
import com.valdario.nextlimit.core.data.road.DynamicRoadDataRemoteSource
import com.valdario.nextlimit.core.data.road.FileCommunityReportRepository
import com.valdario.nextlimit.core.data.road.FileDynamicRoadDataRepository
import com.valdario.nextlimit.core.data.road.HttpDynamicRoadDataRemoteSource
import com.valdario.nextlimit.core.data.road.WorkManagerDynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.domain.CommunityReportRepository
import com.valdario.nextlimit.core.domain.DynamicRoadDataRepository
import com.valdario.nextlimit.core.domain.DynamicRoadDataSource
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.domain.DynamicRoadDataSynchronizer

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class RoadDataModule {
    /**
     * File-backed storage for dynamic road data, scoped so that all injection points within the
     * component receive one cached instance.
     */
    @Binds
    @Singleton
    abstract fun bindDynamicRepository(
        repository: FileDynamicRoadDataRepository,
    ): DynamicRoadDataRepository

    /**
     * Same implementation class as the repository binding above, offered under the source
     * interface.
     */
    @Binds
    @Singleton
    abstract fun bindDynamicSource(
        repository: FileDynamicRoadDataRepository,
    ): DynamicRoadDataSource

    @Binds
    @Singleton
    abstract fun bindDynamicRemoteSource(
        source: HttpDynamicRoadDataRemoteSource,
    ): DynamicRoadDataRemoteSource

    /**
     * One synchronizer instance is shared for the component's lifetime.
     */
    @Binds
    @Singleton
    abstract fun bindDynamicSynchronizer(
        synchronizer: DefaultDynamicRoadDataSynchronizer,
    ): DynamicRoadDataSynchronizer

    @Binds
    @Singleton
    abstract fun bindDynamicSyncScheduler(
        scheduler: WorkManagerDynamicRoadDataSyncScheduler,
    ): DynamicRoadDataSyncScheduler

    /**
     * CoreDataModule passes this file-backed repository into DefaultCommunityReportingService.
     */
    @Binds
    @Singleton
    abstract fun bindCommunityReports(
        repository: FileCommunityReportRepository,
    ): CommunityReportRepository
}
