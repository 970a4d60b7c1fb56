/*
 * Obtains a RoadDataEndpoint from CoreDataModule for Dagger. The factory has no fields, so create
 * returns one holder-held instance that is initialized on first access. Each get invokes the
 * module's provideRoadDataEndpoint and passes the result through a not-null check that throws on
 * null.
 */
package com.valdario.nextlimit.core.data.di;

import com.valdario.nextlimit.core.data.road.RoadDataEndpoint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CoreDataModule_ProvideRoadDataEndpointFactory implements Factory<RoadDataEndpoint> {
  @Override
  public RoadDataEndpoint get() {
    return provideRoadDataEndpoint();
  }

  public static CoreDataModule_ProvideRoadDataEndpointFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RoadDataEndpoint provideRoadDataEndpoint() {
    return Preconditions.checkNotNullFromProvides(CoreDataModule.INSTANCE.provideRoadDataEndpoint());
  }

  private static final class InstanceHolder {
    static final CoreDataModule_ProvideRoadDataEndpointFactory INSTANCE = new CoreDataModule_ProvideRoadDataEndpointFactory();
  }
}
