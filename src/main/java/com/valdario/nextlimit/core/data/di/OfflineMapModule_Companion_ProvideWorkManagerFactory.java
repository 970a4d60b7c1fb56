package com.valdario.nextlimit.core.data.di;

import android.content.Context;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Wraps the companion's WorkManager method; every get() resolves the application Context again.
 */
public final class OfflineMapModule_Companion_ProvideWorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  private OfflineMapModule_Companion_ProvideWorkManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManager get() {
    // Nothing is cached here: every get() calls the module method again.
    return provideWorkManager(contextProvider.get());
  }

  public static OfflineMapModule_Companion_ProvideWorkManagerFactory create(
      Provider<Context> contextProvider) {
    return new OfflineMapModule_Companion_ProvideWorkManagerFactory(contextProvider);
  }

  /**
   * Static, so callers can reach the module method without a factory instance.
   */
  public static WorkManager provideWorkManager(Context context) {
    // A null WorkManager from the module throws here at injection time.
    return Preconditions.checkNotNullFromProvides(OfflineMapModule.Companion.provideWorkManager(context));
  }
}
