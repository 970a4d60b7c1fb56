/*
 * Builds PbfOfflineDatasetImporter objects from a dispatcher provider, a clock and a
 * SpeedLimitResolver. The factory is created with providers for all three and resolves them only
 * inside get(). Building the factory therefore does no work and never touches those dependencies.
 */
package com.valdario.nextlimit.provider.osm.storage;

import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.DispatcherProvider;
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PbfOfflineDatasetImporter_Factory implements Factory<PbfOfflineDatasetImporter> {
  private final Provider<DispatcherProvider> dispatchersProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<SpeedLimitResolver> speedLimitResolverProvider;

  private PbfOfflineDatasetImporter_Factory(Provider<DispatcherProvider> dispatchersProvider,
      Provider<Clock> clockProvider, Provider<SpeedLimitResolver> speedLimitResolverProvider) {
    this.dispatchersProvider = dispatchersProvider;
    this.clockProvider = clockProvider;
    this.speedLimitResolverProvider = speedLimitResolverProvider;
  }

  @Override
  public PbfOfflineDatasetImporter get() {
    // Because SpeedLimitResolver arrives through a provider, each get() may set off a full
    // SpeedLimitResolver build, with its own registry, road data source and clock lookups, unless
    // the binding behind that provider reuses one instance.
    return newInstance(dispatchersProvider.get(), clockProvider.get(), speedLimitResolverProvider.get());
  }

  public static PbfOfflineDatasetImporter_Factory create(
      Provider<DispatcherProvider> dispatchersProvider, Provider<Clock> clockProvider,
      Provider<SpeedLimitResolver> speedLimitResolverProvider) {
    return new PbfOfflineDatasetImporter_Factory(dispatchersProvider, clockProvider, speedLimitResolverProvider);
  }

  public static PbfOfflineDatasetImporter newInstance(DispatcherProvider dispatchers, Clock clock,
      SpeedLimitResolver speedLimitResolver) {
    return new PbfOfflineDatasetImporter(dispatchers, clock, speedLimitResolver);
  }
}
