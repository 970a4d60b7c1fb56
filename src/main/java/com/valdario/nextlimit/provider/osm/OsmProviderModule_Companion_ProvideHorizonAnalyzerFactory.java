/*
 * Supplies the HorizonAnalyzer by passing six dependencies to
 * OsmProviderModule.Companion.provideHorizonAnalyzer: the road segment store, speed limit
 * resolver, confidence calculator, configuration, dynamic road data source and clock. The factory
 * stores one provider per dependency. On get it resolves them all and calls the static
 * provideHorizonAnalyzer, which wraps the module call in a null check. Unlike the service
 * factories, this one leaves construction to the module method rather than calling a constructor.
 */
package com.valdario.nextlimit.provider.osm;

import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.DynamicRoadDataSource;
import com.valdario.nextlimit.core.model.DrivingAssistConfiguration;
import com.valdario.nextlimit.provider.osm.confidence.DrivingConfidenceCalculator;
import com.valdario.nextlimit.provider.osm.horizon.HorizonAnalyzer;
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver;
import com.valdario.nextlimit.provider.osm.storage.RoadSegmentStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class OsmProviderModule_Companion_ProvideHorizonAnalyzerFactory implements Factory<HorizonAnalyzer> {
  private final Provider<RoadSegmentStore> storeProvider;

  private final Provider<SpeedLimitResolver> resolverProvider;

  private final Provider<DrivingConfidenceCalculator> confidenceCalculatorProvider;

  private final Provider<DrivingAssistConfiguration> configurationProvider;

  private final Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider;

  private final Provider<Clock> clockProvider;

  private OsmProviderModule_Companion_ProvideHorizonAnalyzerFactory(
      Provider<RoadSegmentStore> storeProvider, Provider<SpeedLimitResolver> resolverProvider,
      Provider<DrivingConfidenceCalculator> confidenceCalculatorProvider,
      Provider<DrivingAssistConfiguration> configurationProvider,
      Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider,
      Provider<Clock> clockProvider) {
    this.storeProvider = storeProvider;
    this.resolverProvider = resolverProvider;
    this.confidenceCalculatorProvider = confidenceCalculatorProvider;
    this.configurationProvider = configurationProvider;
    this.dynamicRoadDataSourceProvider = dynamicRoadDataSourceProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public HorizonAnalyzer get() {
    // Each get asks all six providers again in this order and calls the module again, so this
    // factory caches no analyzer. If any provider throws, the call stops before the module runs.
    return provideHorizonAnalyzer(storeProvider.get(), resolverProvider.get(), confidenceCalculatorProvider.get(), configurationProvider.get(), dynamicRoadDataSourceProvider.get(), clockProvider.get());
  }

  public static OsmProviderModule_Companion_ProvideHorizonAnalyzerFactory create(
      Provider<RoadSegmentStore> storeProvider, Provider<SpeedLimitResolver> resolverProvider,
      Provider<DrivingConfidenceCalculator> confidenceCalculatorProvider,
      Provider<DrivingAssistConfiguration> configurationProvider,
      Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider,
      Provider<Clock> clockProvider) {
    return new OsmProviderModule_Companion_ProvideHorizonAnalyzerFactory(storeProvider, resolverProvider, confidenceCalculatorProvider, configurationProvider, dynamicRoadDataSourceProvider, clockProvider);
  }

  /**
   * A static entry point for callers that already hold the values. checkNotNullFromProvides throws
   * if the module method returns null, so a null analyzer is never injected.
   */
  public static HorizonAnalyzer provideHorizonAnalyzer(RoadSegmentStore store,
      SpeedLimitResolver resolver, DrivingConfidenceCalculator confidenceCalculator,
      DrivingAssistConfiguration configuration, DynamicRoadDataSource dynamicRoadDataSource,
      Clock clock) {
    return Preconditions.checkNotNullFromProvides(OsmProviderModule.Companion.provideHorizonAnalyzer(store, resolver, confidenceCalculator, configuration, dynamicRoadDataSource, clock));
  }
}
