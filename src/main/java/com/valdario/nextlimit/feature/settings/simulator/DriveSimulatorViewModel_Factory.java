/*
 * Builds DriveSimulatorViewModel objects from two providers, one for the DriveSimulationRunner and
 * one for the DispatcherProvider. Each get pulls a value from the runner provider, then the
 * dispatcher provider, and hands both to newInstance, which calls the constructor. Because the
 * constructor is private, create is the only entry point.
 */
package com.valdario.nextlimit.feature.settings.simulator;

import com.valdario.nextlimit.core.domain.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DriveSimulatorViewModel_Factory implements Factory<DriveSimulatorViewModel> {
  private final Provider<DriveSimulationRunner> runnerProvider;

  private final Provider<DispatcherProvider> dispatcherProvider;

  private DriveSimulatorViewModel_Factory(Provider<DriveSimulationRunner> runnerProvider,
      Provider<DispatcherProvider> dispatcherProvider) {
    this.runnerProvider = runnerProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public DriveSimulatorViewModel get() {
    return newInstance(runnerProvider.get(), dispatcherProvider.get());
  }

  public static DriveSimulatorViewModel_Factory create(
      Provider<DriveSimulationRunner> runnerProvider,
      Provider<DispatcherProvider> dispatcherProvider) {
    return new DriveSimulatorViewModel_Factory(runnerProvider, dispatcherProvider);
  }

  /**
   * This method is static, so callers that already hold both arguments can build the view model
   * without a factory.
   */
  public static DriveSimulatorViewModel newInstance(DriveSimulationRunner runner,
      DispatcherProvider dispatcherProvider) {
    return new DriveSimulatorViewModel(runner, dispatcherProvider);
  }
}
