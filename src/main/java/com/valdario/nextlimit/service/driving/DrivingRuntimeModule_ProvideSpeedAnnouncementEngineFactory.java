/*
 * Supplies the SpeedAnnouncementEngine to Dagger by delegating to
 * DrivingRuntimeModule.INSTANCE.provideSpeedAnnouncementEngine and rejecting a null result.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DrivingRuntimeModule_ProvideSpeedAnnouncementEngineFactory implements Factory<SpeedAnnouncementEngine> {
  @Override
  public SpeedAnnouncementEngine get() {
    // Every get call reaches the module again, because this factory caches nothing.
    return provideSpeedAnnouncementEngine();
  }

  public static DrivingRuntimeModule_ProvideSpeedAnnouncementEngineFactory create() {
    // The factory is stateless, so all callers share one holder instance.
    return InstanceHolder.INSTANCE;
  }

  public static SpeedAnnouncementEngine provideSpeedAnnouncementEngine() {
    return Preconditions.checkNotNullFromProvides(DrivingRuntimeModule.INSTANCE.provideSpeedAnnouncementEngine());
  }

  private static final class InstanceHolder {
    static final DrivingRuntimeModule_ProvideSpeedAnnouncementEngineFactory INSTANCE = new DrivingRuntimeModule_ProvideSpeedAnnouncementEngineFactory();
  }
}
