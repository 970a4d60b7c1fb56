/*
 * Registers OfflineMapsViewModel in two Dagger map multibindings under a lazy class key.
 * BindsModule maps that key to the view model bound as ViewModel, and KeyModule maps the same key
 * to a constant true.
 */
package com.valdario.nextlimit.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OfflineMapsViewModel_HiltModules {
  private OfflineMapsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OfflineMapsViewModel.class)
    public abstract ViewModel binds(OfflineMapsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OfflineMapsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
