/*
 * Builds DriveSimulationRunner objects for Dagger. The factory holds a provider of
 * SpeedAnnouncementEngine. Each get call pulls an engine from that provider and passes it to
 * newInstance, which calls the runner's constructor. Because the constructor is private, create is
 * the only way to build the factory.
 */
package com.valdario.nextlimit.feature.settings.simulator;

import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DriveSimulationRunner_Factory implements Factory<DriveSimulationRunner> {
  private final Provider<SpeedAnnouncementEngine> announcementEngineProvider;

  private DriveSimulationRunner_Factory(
      Provider<SpeedAnnouncementEngine> announcementEngineProvider) {
    this.announcementEngineProvider = announcementEngineProvider;
  }

  @Override
  public DriveSimulationRunner get() {
    // The provider is asked again on every call, so this factory caches neither engine nor runner.
    return newInstance(announcementEngineProvider.get());
  }

  public static DriveSimulationRunner_Factory create(
      Provider<SpeedAnnouncementEngine> announcementEngineProvider) {
    return new DriveSimulationRunner_Factory(announcementEngineProvider);
  }

  public static DriveSimulationRunner newInstance(SpeedAnnouncementEngine announcementEngine) {
    return new DriveSimulationRunner(announcementEngine);
  }
}
