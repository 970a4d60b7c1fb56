/*
 * Produces FileDynamicRoadDataRepository objects for Dagger by pairing a Context with a
 * DispatcherProvider. create() wraps the two providers in a new factory. Every get() resolves both
 * of them afresh and routes the values through newInstance into the repository constructor.
 */
package com.valdario.nextlimit.core.data.road;

import android.content.Context;

import com.valdario.nextlimit.core.domain.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FileDynamicRoadDataRepository_Factory implements Factory<FileDynamicRoadDataRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  private FileDynamicRoadDataRepository_Factory(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.contextProvider = contextProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public FileDynamicRoadDataRepository get() {
    return newInstance(contextProvider.get(), dispatchersProvider.get());
  }

  public static FileDynamicRoadDataRepository_Factory create(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new FileDynamicRoadDataRepository_Factory(contextProvider, dispatchersProvider);
  }

  /**
   * Needs no providers, so the repository can be built directly with chosen dependencies, for
   * example in a test, with the same effect as get().
   */
  public static FileDynamicRoadDataRepository newInstance(Context context,
      DispatcherProvider dispatchers) {
    return new FileDynamicRoadDataRepository(context, dispatchers);
  }
}
