/*
 * Exposes KeyModule's constant true as a Factory<Boolean>. get() boxes the value from the static
 * provide(), which only delegates to the module method.
 */
package com.valdario.nextlimit.feature.settings;

import dagger.internal.Factory;

public final class AboutViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AboutViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AboutViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: the single shared instance that create() returns is built when this class is
   * first loaded.
   */
  private static final class InstanceHolder {
    static final AboutViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AboutViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
