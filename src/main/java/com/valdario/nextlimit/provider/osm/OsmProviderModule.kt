/*
 * Dagger module that wires the offline OSM speed-limit stack into the app graph. Abstract @Binds
 * methods map each concrete implementation to the core domain interface that consumers inject. The
 * companion's @Provides methods build the objects that need explicit construction, and
 * HorizonAnalyzer is built from the store, resolver and other dependencies drawn from the graph.
 * Every binding here is @Singleton-scoped.
 */
package com.valdario.nextlimit.provider.osm

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DecelerationAdvisor
import com.valdario.nextlimit.core.domain.DrivingAssistService
import com.valdario.nextlimit.core.domain.DynamicRoadDataSource
import com.valdario.nextlimit.core.domain.OfflineDatasetActivationNotifier
import com.valdario.nextlimit.core.domain.OfflineDatasetImporter
import com.valdario.nextlimit.core.domain.SpeedLimitDiagnosticsSource
import com.valdario.nextlimit.core.domain.SpeedLimitProvider
import com.valdario.nextlimit.core.model.DrivingAssistConfiguration
import com.valdario.nextlimit.provider.osm.confidence.DrivingConfidenceCalculator
import com.valdario.nextlimit.provider.osm.debug.AndroidOsmDebugLogger
import com.valdario.nextlimit.provider.osm.debug.SpeedLimitDebugLogger
import com.valdario.nextlimit.provider.osm.horizon.HorizonAnalyzer
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver
import com.valdario.nextlimit.provider.osm.storage.AndroidRoadSegmentStore
import com.valdario.nextlimit.provider.osm.storage.PbfOfflineDatasetImporter
import com.valdario.nextlimit.provider.osm.storage.RoadSegmentStore
import dagger.Binds
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
abstract class OsmProviderModule {

    /**
     * Consumers that inject SpeedLimitProvider receive OsmSpeedLimitProvider, which Dagger must be
     * able to construct.
     */
    @Binds
    @Singleton
    abstract fun bindSpeedLimitProvider(provider: OsmSpeedLimitProvider): SpeedLimitProvider

    /**
     * OfflineDrivingAssistService backs three interfaces: the assist service, the diagnostics
     * source and the dataset activation notifier.
     */
    @Binds
    @Singleton
    abstract fun bindSpeedLimitService(service: OfflineDrivingAssistService): DrivingAssistService

    @Binds
    @Singleton
    abstract fun bindDiagnosticsSource(service: OfflineDrivingAssistService): SpeedLimitDiagnosticsSource

    @Binds
    @Singleton
    abstract fun bindOfflineDatasetActivationNotifier(
        service: OfflineDrivingAssistService
    ): OfflineDatasetActivationNotifier

    /**
     * Requests for RoadSegmentStore, including provideHorizonAnalyzer's store parameter, resolve
     * through this binding to AndroidRoadSegmentStore.
     */
    @Binds
    @Singleton
    abstract fun bindRoadSegmentStore(store: AndroidRoadSegmentStore): RoadSegmentStore

    @Binds
    @Singleton
    abstract fun bindDebugLogger(logger: AndroidOsmDebugLogger): SpeedLimitDebugLogger

    @Binds
    @Singleton
    abstract fun bindOfflineDatasetImporter(importer: PbfOfflineDatasetImporter): OfflineDatasetImporter

    companion object {
        /**
         * The configuration is built with its constructor defaults, and one scoped instance is
         * shared by every consumer, including HorizonAnalyzer.
         */
        @Provides
        @Singleton
        fun provideDrivingAssistConfiguration(): DrivingAssistConfiguration = DrivingAssistConfiguration()

        @Provides
        @Singleton
        fun provideDecelerationAdvisor(): DecelerationAdvisor = DecelerationAdvisor()

        /**
         * HorizonAnalyzer is constructed explicitly, with arguments passed in the order of its
         * constructor parameters. SpeedLimitResolver, DrivingConfidenceCalculator,
         * DynamicRoadDataSource and Clock must each be available elsewhere in the graph.
         */
        @Provides
        @Singleton
        fun provideHorizonAnalyzer(
            store: RoadSegmentStore,
            resolver: SpeedLimitResolver,
            confidenceCalculator: DrivingConfidenceCalculator,
            configuration: DrivingAssistConfiguration,
            dynamicRoadDataSource: DynamicRoadDataSource,
            clock: Clock
        ): HorizonAnalyzer = HorizonAnalyzer(
            store,
            resolver,
            confidenceCalculator,
            configuration,
            dynamicRoadDataSource,
            clock
        )
    }
}
