/*
 * Dagger factory for KeyModule's Boolean entry. Both get and the static provide return
 * KeyModule.provide, which is always true. A single shared instance comes from InstanceHolder on
 * the first create call.
 */
package com.valdario.nextlimit.feature.settings.simulator;

import dagger.internal.Factory;

public final class DriveSimulatorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DriveSimulatorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DriveSimulatorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DriveSimulatorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DriveSimulatorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
