/*
 * Registers DrivingViewModel under its class key in two Dagger map multibindings. BindsModule maps
 * the key to the instance typed as ViewModel, and KeyModule maps the same key to true.
 */
package com.valdario.nextlimit.feature.driving;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DrivingViewModel_HiltModules {
  /**
   * The private constructor stops this holder from being instantiated; only its nested modules are
   * used.
   */
  private DrivingViewModel_HiltModules() {
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DrivingViewModel.class)
    public abstract ViewModel binds(DrivingViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DrivingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
