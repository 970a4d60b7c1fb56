package com.valdario.nextlimit.core.data.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Wraps the module's data store method; the store itself is the one per-process instance that the
 * Context delegate keeps.
 */
public final class UserPreferencesModule_ProvideUserPreferencesDataStoreFactory implements Factory<DataStore<Preferences>> {
  private final Provider<Context> contextProvider;

  private UserPreferencesModule_ProvideUserPreferencesDataStoreFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    // Nothing is cached here: every get() calls the module method again.
    return provideUserPreferencesDataStore(contextProvider.get());
  }

  public static UserPreferencesModule_ProvideUserPreferencesDataStoreFactory create(
      Provider<Context> contextProvider) {
    // Each call returns a new factory around the given provider.
    return new UserPreferencesModule_ProvideUserPreferencesDataStoreFactory(contextProvider);
  }

  /**
   * Static, so callers can reach the module method without a factory instance.
   */
  public static DataStore<Preferences> provideUserPreferencesDataStore(Context context) {
    // A null store from the module throws here at injection time.
    return Preconditions.checkNotNullFromProvides(UserPreferencesModule.INSTANCE.provideUserPreferencesDataStore(context));
  }
}
