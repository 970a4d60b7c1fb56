/*
 * Builds DataStoreDrivingSessionRuntimeStore objects backed by an AndroidX Preferences DataStore,
 * which is fetched from a provider on each get().
 */
package com.valdario.nextlimit.service.driving;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DataStoreDrivingSessionRuntimeStore_Factory implements Factory<DataStoreDrivingSessionRuntimeStore> {
  /**
   * Holds the provider rather than the DataStore itself, so no DataStore is requested until the
   * first store is built. Several stores built here read and write the same data only if the
   * provider returns the same DataStore instance.
   */
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private DataStoreDrivingSessionRuntimeStore_Factory(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public DataStoreDrivingSessionRuntimeStore get() {
    return newInstance(dataStoreProvider.get());
  }

  public static DataStoreDrivingSessionRuntimeStore_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new DataStoreDrivingSessionRuntimeStore_Factory(dataStoreProvider);
  }

  public static DataStoreDrivingSessionRuntimeStore newInstance(
      DataStore<Preferences> dataStore) {
    return new DataStoreDrivingSessionRuntimeStore(dataStore);
  }
}
