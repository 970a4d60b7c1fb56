/*
 * Gives Dagger a UserPreferencesRepository that UserPreferencesModule builds from a DataStore of
 * Preferences. create stores the DataStore provider. Each get fetches the DataStore and passes it
 * to the static provide method, which calls the module and throws if the module returns null.
 */
package com.valdario.nextlimit.core.data.di;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.valdario.nextlimit.core.domain.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class UserPreferencesModule_ProvideUserPreferencesRepositoryFactory implements Factory<UserPreferencesRepository> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private UserPreferencesModule_ProvideUserPreferencesRepositoryFactory(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public UserPreferencesRepository get() {
    // Each get obtains a new repository object from the module; whether the repositories share one
    // DataStore depends on what the provider returns.
    return provideUserPreferencesRepository(dataStoreProvider.get());
  }

  public static UserPreferencesModule_ProvideUserPreferencesRepositoryFactory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new UserPreferencesModule_ProvideUserPreferencesRepositoryFactory(dataStoreProvider);
  }

  public static UserPreferencesRepository provideUserPreferencesRepository(
      DataStore<Preferences> dataStore) {
    return Preconditions.checkNotNullFromProvides(UserPreferencesModule.INSTANCE.provideUserPreferencesRepository(dataStore));
  }
}
