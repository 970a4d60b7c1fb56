/*
 * Exposes KeyModule's boolean as a Dagger factory. create hands out one shared instance from
 * InstanceHolder, which the JVM builds on first access. get always returns true through
 * KeyModule.provide.
 */
package com.valdario.nextlimit.feature.driving;

import dagger.internal.Factory;

public final class DrivingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DrivingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DrivingViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DrivingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DrivingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
