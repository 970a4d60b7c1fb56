/*
 * Supplies DefaultDynamicRoadDataSynchronizer objects to Dagger from three dependencies: a remote
 * road-data source, a road-data repository and a clock. create() only stores the three providers.
 * Each get() resolves them in that order and hands the results to newInstance, which runs the
 * synchronizer constructor with the same argument order.
 */
package com.valdario.nextlimit.core.data.road;

import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.DynamicRoadDataRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DefaultDynamicRoadDataSynchronizer_Factory implements Factory<DefaultDynamicRoadDataSynchronizer> {
  private final Provider<DynamicRoadDataRemoteSource> remoteSourceProvider;

  private final Provider<DynamicRoadDataRepository> repositoryProvider;

  private final Provider<Clock> clockProvider;

  private DefaultDynamicRoadDataSynchronizer_Factory(
      Provider<DynamicRoadDataRemoteSource> remoteSourceProvider,
      Provider<DynamicRoadDataRepository> repositoryProvider, Provider<Clock> clockProvider) {
    this.remoteSourceProvider = remoteSourceProvider;
    this.repositoryProvider = repositoryProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public DefaultDynamicRoadDataSynchronizer get() {
    // The providers are queried again on every call, so each call builds a fresh synchronizer. Any
    // sharing of the remote source, repository or clock comes from those providers, not from this
    // method.
    return newInstance(remoteSourceProvider.get(), repositoryProvider.get(), clockProvider.get());
  }

  public static DefaultDynamicRoadDataSynchronizer_Factory create(
      Provider<DynamicRoadDataRemoteSource> remoteSourceProvider,
      Provider<DynamicRoadDataRepository> repositoryProvider, Provider<Clock> clockProvider) {
    return new DefaultDynamicRoadDataSynchronizer_Factory(remoteSourceProvider, repositoryProvider, clockProvider);
  }

  public static DefaultDynamicRoadDataSynchronizer newInstance(
      DynamicRoadDataRemoteSource remoteSource, DynamicRoadDataRepository repository, Clock clock) {
    return new DefaultDynamicRoadDataSynchronizer(remoteSource, repository, clock);
  }
}
