/*
 * Registers DriveSimulatorViewModel in Hilt's view-model maps through two Dagger modules, both
 * keyed lazily by that class. BindsModule puts the injected view model into a map of ViewModel.
 * KeyModule puts true into a map of Boolean under the same key.
 */
package com.valdario.nextlimit.feature.settings.simulator;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DriveSimulatorViewModel_HiltModules {
  private DriveSimulatorViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DriveSimulatorViewModel.class)
    public abstract ViewModel binds(DriveSimulatorViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DriveSimulatorViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
