/*
 * Builds OsmSpeedLimitProvider objects around a DrivingAssistService taken from one provider. On
 * every call, get asks the provider for the service and hands it to newInstance, which calls the
 * constructor. Because the constructor is private, create is the only way to build the factory.
 */
package com.valdario.nextlimit.provider.osm;

import com.valdario.nextlimit.core.domain.DrivingAssistService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OsmSpeedLimitProvider_Factory implements Factory<OsmSpeedLimitProvider> {
  private final Provider<DrivingAssistService> serviceProvider;

  private OsmSpeedLimitProvider_Factory(Provider<DrivingAssistService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public OsmSpeedLimitProvider get() {
    return newInstance(serviceProvider.get());
  }

  public static OsmSpeedLimitProvider_Factory create(
      Provider<DrivingAssistService> serviceProvider) {
    return new OsmSpeedLimitProvider_Factory(serviceProvider);
  }

  public static OsmSpeedLimitProvider newInstance(DrivingAssistService service) {
    return new OsmSpeedLimitProvider(service);
  }
}
