/*
 * Two Dagger modules register NextLimitAppViewModel under the same lazy class key. KeyModule adds
 * a true entry to a Boolean map, and BindsModule maps that key to the view model as a ViewModel.
 */
package com.valdario.nextlimit;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NextLimitAppViewModel_HiltModules {
  private NextLimitAppViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NextLimitAppViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NextLimitAppViewModel.class)
    public abstract ViewModel binds(NextLimitAppViewModel vm);
  }
}
