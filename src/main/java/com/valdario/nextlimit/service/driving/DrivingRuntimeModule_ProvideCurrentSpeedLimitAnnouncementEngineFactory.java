/*
 * Supplies the CurrentSpeedLimitAnnouncementEngine to Dagger. get, create and the static provide
 * method all lead to DrivingRuntimeModule.INSTANCE.provideCurrentSpeedLimitAnnouncementEngine, and
 * its result is null-checked before it is returned.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DrivingRuntimeModule_ProvideCurrentSpeedLimitAnnouncementEngineFactory implements Factory<CurrentSpeedLimitAnnouncementEngine> {
  @Override
  public CurrentSpeedLimitAnnouncementEngine get() {
    return provideCurrentSpeedLimitAnnouncementEngine();
  }

  public static DrivingRuntimeModule_ProvideCurrentSpeedLimitAnnouncementEngineFactory create() {
    // The factory has no fields, so the one InstanceHolder instance serves every caller.
    return InstanceHolder.INSTANCE;
  }

  public static CurrentSpeedLimitAnnouncementEngine provideCurrentSpeedLimitAnnouncementEngine() {
    // Each call asks the module again. A null return throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(DrivingRuntimeModule.INSTANCE.provideCurrentSpeedLimitAnnouncementEngine());
  }

  private static final class InstanceHolder {
    static final DrivingRuntimeModule_ProvideCurrentSpeedLimitAnnouncementEngineFactory INSTANCE = new DrivingRuntimeModule_ProvideCurrentSpeedLimitAnnouncementEngineFactory();
  }
}
