/*
 * Builds DrivingSessionUiInputs for Dagger from the repository, location source, speed-limit
 * provider, runtime store and terminal store. The constructor keeps only the five providers. get
 * resolves each of them and hands the results to newInstance, which calls the
 * DrivingSessionUiInputs constructor in the same order. The resulting inputs object is the first
 * dependency that the UI state aggregator factory takes.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.DriveSessionRepository;
import com.valdario.nextlimit.core.domain.LocationSource;
import com.valdario.nextlimit.core.domain.SpeedLimitProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DrivingSessionUiInputs_Factory implements Factory<DrivingSessionUiInputs> {
  private final Provider<DriveSessionRepository> repositoryProvider;

  private final Provider<LocationSource> locationSourceProvider;

  /**
   * This is a Provider of SpeedLimitProvider, and calling get on it yields the SpeedLimitProvider
   * that is passed on.
   */
  private final Provider<SpeedLimitProvider> speedLimitProvider;

  private final Provider<DrivingSessionRuntimeStore> runtimeStoreProvider;

  private final Provider<DrivingSessionTerminalStore> terminalStoreProvider;

  private DrivingSessionUiInputs_Factory(Provider<DriveSessionRepository> repositoryProvider,
      Provider<LocationSource> locationSourceProvider,
      Provider<SpeedLimitProvider> speedLimitProvider,
      Provider<DrivingSessionRuntimeStore> runtimeStoreProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.locationSourceProvider = locationSourceProvider;
    this.speedLimitProvider = speedLimitProvider;
    this.runtimeStoreProvider = runtimeStoreProvider;
    this.terminalStoreProvider = terminalStoreProvider;
  }

  @Override
  public DrivingSessionUiInputs get() {
    // The providers are resolved on each call in parameter order, so a failing provider aborts
    // before DrivingSessionUiInputs is constructed.
    return newInstance(repositoryProvider.get(), locationSourceProvider.get(), speedLimitProvider.get(), runtimeStoreProvider.get(), terminalStoreProvider.get());
  }

  public static DrivingSessionUiInputs_Factory create(
      Provider<DriveSessionRepository> repositoryProvider,
      Provider<LocationSource> locationSourceProvider,
      Provider<SpeedLimitProvider> speedLimitProvider,
      Provider<DrivingSessionRuntimeStore> runtimeStoreProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider) {
    return new DrivingSessionUiInputs_Factory(repositoryProvider, locationSourceProvider, speedLimitProvider, runtimeStoreProvider, terminalStoreProvider);
  }

  /**
   * Unlike the coordinator, these inputs receive no PermissionManager, pipeline, Clock or scope.
   * Only the five listed sources reach them.
   */
  public static DrivingSessionUiInputs newInstance(
      DriveSessionRepository repository,
      LocationSource locationSource,
      SpeedLimitProvider speedLimitProvider,
      DrivingSessionRuntimeStore runtimeStore,
      DrivingSessionTerminalStore terminalStore) {
    return new DrivingSessionUiInputs(repository, locationSource, speedLimitProvider, runtimeStore, terminalStore);
  }
}
