/*
 * Builds SpeedLimitResolver objects from three dependencies, each pulled from its own provider: a
 * country rules registry, a dynamic road data source and a clock. create() only stores the
 * providers, and nothing is looked up until get() runs.
 */
package com.valdario.nextlimit.provider.osm.rules;

import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.DynamicRoadDataSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SpeedLimitResolver_Factory implements Factory<SpeedLimitResolver> {
  private final Provider<CountrySpeedRulesRegistry> countryRulesProvider;

  private final Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider;

  private final Provider<Clock> clockProvider;

  private SpeedLimitResolver_Factory(Provider<CountrySpeedRulesRegistry> countryRulesProvider,
      Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider,
      Provider<Clock> clockProvider) {
    this.countryRulesProvider = countryRulesProvider;
    this.dynamicRoadDataSourceProvider = dynamicRoadDataSourceProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public SpeedLimitResolver get() {
    // Java evaluates these provider calls left to right, matching the constructor's argument
    // order, so if one throws, the later ones are never asked and no resolver is built.
    // newInstance() can be called directly to pass objects already in hand.
    return newInstance(countryRulesProvider.get(), dynamicRoadDataSourceProvider.get(), clockProvider.get());
  }

  public static SpeedLimitResolver_Factory create(
      Provider<CountrySpeedRulesRegistry> countryRulesProvider,
      Provider<DynamicRoadDataSource> dynamicRoadDataSourceProvider,
      Provider<Clock> clockProvider) {
    return new SpeedLimitResolver_Factory(countryRulesProvider, dynamicRoadDataSourceProvider, clockProvider);
  }

  public static SpeedLimitResolver newInstance(CountrySpeedRulesRegistry countryRules,
      DynamicRoadDataSource dynamicRoadDataSource, Clock clock) {
    return new SpeedLimitResolver(countryRules, dynamicRoadDataSource, clock);
  }
}
