/*
 * Provides core data objects that are built by hand rather than through injectable constructors:
 * the clock, the drive session repository, two endpoint settings and the community reporting
 * service. Each is created once per component.
 */
package com.valdario.nextlimit.core.data.di

import com.valdario.nextlimit.core.data.offline.OfflineDataEndpoint
import com.valdario.nextlimit.core.data.repository.DefaultDriveSessionRepository
import com.valdario.nextlimit.core.data.road.RoadDataEndpoint
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.CommunityReportRepository
import com.valdario.nextlimit.core.domain.CommunityReportingService
import com.valdario.nextlimit.core.domain.DefaultCommunityReportingService
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.DrivingAssistService

import dagger.Module
import dagger.Provides

import java.time.Instant

import javax.inject.Singleton

@Module
object CoreDataModule {
    @Provides
    @Singleton
    fun provideClock(): Clock = Clock { Instant.now() }

    @Provides
    @Singleton
    fun provideDriveSessionRepository(): DriveSessionRepository = DefaultDriveSessionRepository()

    @Provides
    @Singleton
    fun provideRoadDataEndpoint(): RoadDataEndpoint = RoadDataEndpoint("")

    @Provides
    @Singleton
    fun provideOfflineDataEndpoint(): OfflineDataEndpoint =
        OfflineDataEndpoint("https://maps.example/osm/public-osm/data/")

    /**
     * Combines the driving assist service with the community report repository. RoadDataModule
     * binds that repository to FileCommunityReportRepository.
     */
    @Provides
    @Singleton
    fun provideCommunityReportingService(
        drivingAssistService: DrivingAssistService,
        repository: CommunityReportRepository,
    ): CommunityReportingService = DefaultCommunityReportingService(
        drivingAssistService = drivingAssistService,
        repository = repository,
    )
}
