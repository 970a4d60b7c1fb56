/*
 * Builds AndroidRoadSegmentStore objects, each needing an Android Context.
 */
package com.valdario.nextlimit.provider.osm.storage;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidRoadSegmentStore_Factory implements Factory<AndroidRoadSegmentStore> {
  private final Provider<Context> contextProvider;

  private AndroidRoadSegmentStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidRoadSegmentStore get() {
    // The Context is taken from its provider at each get(). The store therefore receives whichever
    // Context the binding supplies at that time, not one captured when the factory was made.
    return newInstance(contextProvider.get());
  }

  public static AndroidRoadSegmentStore_Factory create(Provider<Context> contextProvider) {
    return new AndroidRoadSegmentStore_Factory(contextProvider);
  }

  public static AndroidRoadSegmentStore newInstance(Context context) {
    return new AndroidRoadSegmentStore(context);
  }
}
