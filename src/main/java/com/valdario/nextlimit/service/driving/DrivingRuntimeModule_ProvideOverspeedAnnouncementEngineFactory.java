/*
 * Supplies the OverspeedAnnouncementEngine to Dagger by delegating to
 * DrivingRuntimeModule.INSTANCE.provideOverspeedAnnouncementEngine. get and the static provide
 * method share that single path.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DrivingRuntimeModule_ProvideOverspeedAnnouncementEngineFactory implements Factory<OverspeedAnnouncementEngine> {
  @Override
  public OverspeedAnnouncementEngine get() {
    return provideOverspeedAnnouncementEngine();
  }

  public static DrivingRuntimeModule_ProvideOverspeedAnnouncementEngineFactory create() {
    // With no fields to vary, create always returns the one InstanceHolder instance.
    return InstanceHolder.INSTANCE;
  }

  public static OverspeedAnnouncementEngine provideOverspeedAnnouncementEngine() {
    // Throws if the module returns null.
    return Preconditions.checkNotNullFromProvides(DrivingRuntimeModule.INSTANCE.provideOverspeedAnnouncementEngine());
  }

  private static final class InstanceHolder {
    static final DrivingRuntimeModule_ProvideOverspeedAnnouncementEngineFactory INSTANCE = new DrivingRuntimeModule_ProvideOverspeedAnnouncementEngineFactory();
  }
}
