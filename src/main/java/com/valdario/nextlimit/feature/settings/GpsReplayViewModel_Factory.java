/*
 * Builds GpsReplayViewModel instances for Dagger from a single GpsReplayController provider.
 * create() wraps the provider, and get() resolves it and passes the controller to newInstance(),
 * which calls the constructor.
 */
package com.valdario.nextlimit.feature.settings;

import com.valdario.nextlimit.core.domain.GpsReplayController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GpsReplayViewModel_Factory implements Factory<GpsReplayViewModel> {
  private final Provider<GpsReplayController> controllerProvider;

  private GpsReplayViewModel_Factory(Provider<GpsReplayController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public GpsReplayViewModel get() {
    // The controller is requested again on every call, so each view model gets whatever instance
    // the provider's scope yields, whether shared or new.
    return newInstance(controllerProvider.get());
  }

  public static GpsReplayViewModel_Factory create(
      Provider<GpsReplayController> controllerProvider) {
    return new GpsReplayViewModel_Factory(controllerProvider);
  }

  public static GpsReplayViewModel newInstance(GpsReplayController controller) {
    return new GpsReplayViewModel(controller);
  }
}
