/*
 * Registers GpsReplayViewModel in two Dagger map multibindings under a lazy class key. BindsModule
 * maps that key to the view model as a ViewModel, and KeyModule maps the same key to a constant
 * true.
 */
package com.valdario.nextlimit.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GpsReplayViewModel_HiltModules {
  private GpsReplayViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GpsReplayViewModel.class)
    public abstract ViewModel binds(GpsReplayViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GpsReplayViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
