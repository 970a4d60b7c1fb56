/*
 * Builds DataStoreUserPreferencesRepository instances for Dagger. The factory holds a provider of
 * the Preferences DataStore. Each get() call pulls a DataStore from that provider and passes it to
 * newInstance, which calls the repository constructor.
 */
package com.valdario.nextlimit.core.data.preferences;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DataStoreUserPreferencesRepository_Factory implements Factory<DataStoreUserPreferencesRepository> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private DataStoreUserPreferencesRepository_Factory(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public DataStoreUserPreferencesRepository get() {
    // Every call constructs a new repository. Whether callers share one instance is decided by any
    // scoping around this factory, not by get().
    return newInstance(dataStoreProvider.get());
  }

  public static DataStoreUserPreferencesRepository_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new DataStoreUserPreferencesRepository_Factory(dataStoreProvider);
  }

  public static DataStoreUserPreferencesRepository newInstance(
      DataStore<Preferences> dataStore) {
    return new DataStoreUserPreferencesRepository(dataStore);
  }
}
