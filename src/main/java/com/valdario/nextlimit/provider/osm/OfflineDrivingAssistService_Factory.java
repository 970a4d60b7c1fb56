/*
 * Builds OfflineDrivingAssistService objects from nine dependencies: the road segment store, map
 * matcher, horizon analyzer, travel time estimator, deceleration advisor, configuration,
 * dispatchers, debug logger and dynamic road data source. The factory keeps one provider for each.
 * On get it resolves all nine and passes them to newInstance, which calls the service constructor
 * in the same argument order. The factory itself caches nothing, and each get builds a new service
 * object.
 */
package com.valdario.nextlimit.provider.osm;

import com.valdario.nextlimit.core.domain.DecelerationAdvisor;
import com.valdario.nextlimit.core.domain.DispatcherProvider;
import com.valdario.nextlimit.core.domain.DynamicRoadDataSource;
import com.valdario.nextlimit.core.model.DrivingAssistConfiguration;
import com.valdario.nextlimit.provider.osm.debug.SpeedLimitDebugLogger;
import com.valdario.nextlimit.provider.osm.eta.TravelTimeEstimator;
import com.valdario.nextlimit.provider.osm.horizon.HorizonAnalyzer;
import com.valdario.nextlimit.provider.osm.matching.StatefulMapMatcher;
import com.valdario.nextlimit.provider.osm.storage.RoadSegmentStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineDrivingAssistService_Factory implements Factory<OfflineDrivingAssistService> {
  private final Provider<RoadSegmentStore> storeProvider;

  private final Provider<StatefulMapMatcher> mapMatcherProvider;

  private final Provider<HorizonAnalyzer> horizonAnalyzerProvider;

  private final Provider<TravelTimeEstimator> travelTimeEstimatorProvider;

  private final Provider<DecelerationAdvisor> decelerationAdvisorProvider;

  private final Provider<DrivingAssistConfiguration> configurationProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  private final Provider<SpeedLimitDebugLogger> debugLoggerProvider;

  private final Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider;

  /**
   * The constructor is private, so instances come only from create, which passes the providers
   * through in the same order.
   */
  private OfflineDrivingAssistService_Factory(Provider<RoadSegmentStore> storeProvider,
      Provider<StatefulMapMatcher> mapMatcherProvider,
      Provider<HorizonAnalyzer> horizonAnalyzerProvider,
      Provider<TravelTimeEstimator> travelTimeEstimatorProvider,
      Provider<DecelerationAdvisor> decelerationAdvisorProvider,
      Provider<DrivingAssistConfiguration> configurationProvider,
      Provider<DispatcherProvider> dispatchersProvider,
      Provider<SpeedLimitDebugLogger> debugLoggerProvider,
      Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider) {
    this.storeProvider = storeProvider;
    this.mapMatcherProvider = mapMatcherProvider;
    this.horizonAnalyzerProvider = horizonAnalyzerProvider;
    this.travelTimeEstimatorProvider = travelTimeEstimatorProvider;
    this.decelerationAdvisorProvider = decelerationAdvisorProvider;
    this.configurationProvider = configurationProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.debugLoggerProvider = debugLoggerProvider;
    this.dynamicRoadDataSourceProvider = dynamicRoadDataSourceProvider;
  }

  @Override
  public OfflineDrivingAssistService get() {
    // Providers are asked in parameter order, the store first and the dynamic road data source
    // last. If any of them throws, no service is built. Each call asks every provider again, so
    // whether dependencies are fresh or shared is decided by those providers, not by this factory.
    return newInstance(storeProvider.get(), mapMatcherProvider.get(), horizonAnalyzerProvider.get(), travelTimeEstimatorProvider.get(), decelerationAdvisorProvider.get(), configurationProvider.get(), dispatchersProvider.get(), debugLoggerProvider.get(), dynamicRoadDataSourceProvider.get());
  }

  /**
   * Takes providers rather than values, so no dependency is resolved until get runs; wiring this
   * factory into the graph calls none of them.
   */
  public static OfflineDrivingAssistService_Factory create(Provider<RoadSegmentStore> storeProvider,
      Provider<StatefulMapMatcher> mapMatcherProvider,
      Provider<HorizonAnalyzer> horizonAnalyzerProvider,
      Provider<TravelTimeEstimator> travelTimeEstimatorProvider,
      Provider<DecelerationAdvisor> decelerationAdvisorProvider,
      Provider<DrivingAssistConfiguration> configurationProvider,
      Provider<DispatcherProvider> dispatchersProvider,
      Provider<SpeedLimitDebugLogger> debugLoggerProvider,
      Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider) {
    return new OfflineDrivingAssistService_Factory(storeProvider, mapMatcherProvider, horizonAnalyzerProvider, travelTimeEstimatorProvider, decelerationAdvisorProvider, configurationProvider, dispatchersProvider, debugLoggerProvider, dynamicRoadDataSourceProvider);
  }

  /**
   * Each of the nine parameters has its own type, so the compiler would reject a reordering that
   * no longer matches the OfflineDrivingAssistService constructor.
   */
  public static OfflineDrivingAssistService newInstance(RoadSegmentStore store,
      StatefulMapMatcher mapMatcher, HorizonAnalyzer horizonAnalyzer,
      TravelTimeEstimator travelTimeEstimator, DecelerationAdvisor decelerationAdvisor,
      DrivingAssistConfiguration configuration, DispatcherProvider dispatchers,
      SpeedLimitDebugLogger debugLogger, DynamicRoadDataSource dynamicRoadDataSource) {
    return new OfflineDrivingAssistService(store, mapMatcher, horizonAnalyzer, travelTimeEstimator, decelerationAdvisor, configuration, dispatchers, debugLogger, dynamicRoadDataSource);
  }
}
