package com.valdario.nextlimit.core.data.permission;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Dagger factory for AndroidPermissionManager; the Context comes from its provider on every
 * get().
 */
public final class AndroidPermissionManager_Factory implements Factory<AndroidPermissionManager> {
  private final Provider<Context> contextProvider;

  private AndroidPermissionManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidPermissionManager get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidPermissionManager_Factory create(Provider<Context> contextProvider) {
    return new AndroidPermissionManager_Factory(contextProvider);
  }

  public static AndroidPermissionManager newInstance(Context context) {
    return new AndroidPermissionManager(context);
  }
}
