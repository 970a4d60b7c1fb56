/*
 * Supplies the ReleaseAnnouncementEngine to Dagger. get calls the static
 * provideReleaseAnnouncementEngine, which delegates to DrivingRuntimeModule.INSTANCE and
 * null-checks the engine it gets back.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DrivingRuntimeModule_ProvideReleaseAnnouncementEngineFactory implements Factory<ReleaseAnnouncementEngine> {
  @Override
  public ReleaseAnnouncementEngine get() {
    return provideReleaseAnnouncementEngine();
  }

  public static DrivingRuntimeModule_ProvideReleaseAnnouncementEngineFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ReleaseAnnouncementEngine provideReleaseAnnouncementEngine() {
    // Nothing is cached here, so each call reaches the module.
    return Preconditions.checkNotNullFromProvides(DrivingRuntimeModule.INSTANCE.provideReleaseAnnouncementEngine());
  }

  private static final class InstanceHolder {
    /**
     * This is initialised when create first touches InstanceHolder, giving one stateless factory
     * that all callers share.
     */
    static final DrivingRuntimeModule_ProvideReleaseAnnouncementEngineFactory INSTANCE = new DrivingRuntimeModule_ProvideReleaseAnnouncementEngineFactory();
  }
}
