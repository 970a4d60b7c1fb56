/*
 * Supplies the SpeedAnnouncementEngine that DriveSimulatorDebugModule.INSTANCE provides, through a
 * stateless factory shared as one instance. Both get and the static
 * provideSimulatorAnnouncementEngine call the module method, and checkNotNullFromProvides throws
 * if that method returns null.
 */
package com.valdario.nextlimit.feature.settings.simulator;

import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DriveSimulatorDebugModule_ProvideSimulatorAnnouncementEngineFactory implements Factory<SpeedAnnouncementEngine> {
  @Override
  public SpeedAnnouncementEngine get() {
    return provideSimulatorAnnouncementEngine();
  }

  public static DriveSimulatorDebugModule_ProvideSimulatorAnnouncementEngineFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SpeedAnnouncementEngine provideSimulatorAnnouncementEngine() {
    return Preconditions.checkNotNullFromProvides(DriveSimulatorDebugModule.INSTANCE.provideSimulatorAnnouncementEngine());
  }

  /**
   * The JVM creates INSTANCE only when create first touches this class, and class initialization
   * runs once, so every caller gets the same object.
   */
  private static final class InstanceHolder {
    static final DriveSimulatorDebugModule_ProvideSimulatorAnnouncementEngineFactory INSTANCE = new DriveSimulatorDebugModule_ProvideSimulatorAnnouncementEngineFactory();
  }
}
