/*
 * Dagger factory for the KeyModule map entry. get and the static provide both delegate to
 * KeyModule.provide, which returns true, and create hands back one shared instance.
 */
package com.valdario.nextlimit;

import dagger.internal.Factory;

public final class NextLimitAppViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NextLimitAppViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NextLimitAppViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final NextLimitAppViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NextLimitAppViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
