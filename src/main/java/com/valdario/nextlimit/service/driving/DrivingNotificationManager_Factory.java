/*
 * Builds DrivingNotificationManager objects from an Android Context supplied by a provider.
 */
package com.valdario.nextlimit.service.driving;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DrivingNotificationManager_Factory implements Factory<DrivingNotificationManager> {
  private final Provider<Context> contextProvider;

  private DrivingNotificationManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DrivingNotificationManager get() {
    // The Context is looked up at each get() call, so every manager built receives the Context the
    // binding returns at that moment, the same pattern AndroidRoadSegmentStore_Factory uses.
    return newInstance(contextProvider.get());
  }

  public static DrivingNotificationManager_Factory create(Provider<Context> contextProvider) {
    return new DrivingNotificationManager_Factory(contextProvider);
  }

  public static DrivingNotificationManager newInstance(Context context) {
    return new DrivingNotificationManager(context);
  }
}
