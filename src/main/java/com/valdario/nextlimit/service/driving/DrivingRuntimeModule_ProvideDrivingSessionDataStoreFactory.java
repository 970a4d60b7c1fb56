/*
 * Provides the Preferences DataStore for driving sessions. get obtains a Context from
 * contextProvider, passes it to DrivingRuntimeModule.INSTANCE.provideDrivingSessionDataStore and
 * rejects a null result.
 */
package com.valdario.nextlimit.service.driving;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DrivingRuntimeModule_ProvideDrivingSessionDataStoreFactory implements Factory<DataStore<Preferences>> {
  private final Provider<Context> contextProvider;

  private DrivingRuntimeModule_ProvideDrivingSessionDataStoreFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    // The Context is fetched on each call, and each call reaches the module method again. Whether
    // one DataStore is reused across calls is decided by the component's scoping or by the module,
    // not by this factory.
    return provideDrivingSessionDataStore(contextProvider.get());
  }

  public static DrivingRuntimeModule_ProvideDrivingSessionDataStoreFactory create(
      Provider<Context> contextProvider) {
    return new DrivingRuntimeModule_ProvideDrivingSessionDataStoreFactory(contextProvider);
  }

  public static DataStore<Preferences> provideDrivingSessionDataStore(
      Context context) {
    return Preconditions.checkNotNullFromProvides(DrivingRuntimeModule.INSTANCE.provideDrivingSessionDataStore(context));
  }
}
