/*
 * Creates FileCommunityReportRepository objects for Dagger from an Android Context and a
 * DispatcherProvider. The private constructor keeps the two providers, and create() is the only
 * way to build the factory. get() resolves both providers and forwards them through newInstance to
 * the repository constructor.
 */
package com.valdario.nextlimit.core.data.road;

import android.content.Context;

import com.valdario.nextlimit.core.domain.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FileCommunityReportRepository_Factory implements Factory<FileCommunityReportRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  private FileCommunityReportRepository_Factory(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.contextProvider = contextProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public FileCommunityReportRepository get() {
    return newInstance(contextProvider.get(), dispatchersProvider.get());
  }

  public static FileCommunityReportRepository_Factory create(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new FileCommunityReportRepository_Factory(contextProvider, dispatchersProvider);
  }

  /**
   * Static, so code that already holds a Context and dispatchers can build the repository without
   * a factory or providers.
   */
  public static FileCommunityReportRepository newInstance(Context context,
      DispatcherProvider dispatchers) {
    return new FileCommunityReportRepository(context, dispatchers);
  }
}
