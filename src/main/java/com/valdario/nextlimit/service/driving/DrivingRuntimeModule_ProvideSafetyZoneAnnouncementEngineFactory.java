/*
 * Supplies the SafetyZoneAnnouncementEngine to Dagger. get, create and
 * provideSafetyZoneAnnouncementEngine share one path into DrivingRuntimeModule.INSTANCE, with a
 * null check on the returned engine.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DrivingRuntimeModule_ProvideSafetyZoneAnnouncementEngineFactory implements Factory<SafetyZoneAnnouncementEngine> {
  @Override
  public SafetyZoneAnnouncementEngine get() {
    return provideSafetyZoneAnnouncementEngine();
  }

  public static DrivingRuntimeModule_ProvideSafetyZoneAnnouncementEngineFactory create() {
    // The factory keeps no state, so the holder's single instance is returned to every caller.
    return InstanceHolder.INSTANCE;
  }

  public static SafetyZoneAnnouncementEngine provideSafetyZoneAnnouncementEngine() {
    // A null from the module throws here.
    return Preconditions.checkNotNullFromProvides(DrivingRuntimeModule.INSTANCE.provideSafetyZoneAnnouncementEngine());
  }

  private static final class InstanceHolder {
    static final DrivingRuntimeModule_ProvideSafetyZoneAnnouncementEngineFactory INSTANCE = new DrivingRuntimeModule_ProvideSafetyZoneAnnouncementEngineFactory();
  }
}
