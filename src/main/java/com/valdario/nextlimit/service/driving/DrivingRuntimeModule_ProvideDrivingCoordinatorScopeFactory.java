/*
 * Provides the CoroutineScope for the driving coordinator. get resolves a DispatcherProvider from
 * its provider and hands it to DrivingRuntimeModule.INSTANCE.provideDrivingCoordinatorScope, whose
 * result must be non-null.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class DrivingRuntimeModule_ProvideDrivingCoordinatorScopeFactory implements Factory<CoroutineScope> {
  private final Provider<DispatcherProvider> dispatcherProvider;

  private DrivingRuntimeModule_ProvideDrivingCoordinatorScopeFactory(
      Provider<DispatcherProvider> dispatcherProvider) {
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public CoroutineScope get() {
    // The dispatcher is looked up on each get rather than in the constructor, so building the
    // factory does not yet require a DispatcherProvider.
    return provideDrivingCoordinatorScope(dispatcherProvider.get());
  }

  public static DrivingRuntimeModule_ProvideDrivingCoordinatorScopeFactory create(
      Provider<DispatcherProvider> dispatcherProvider) {
    return new DrivingRuntimeModule_ProvideDrivingCoordinatorScopeFactory(dispatcherProvider);
  }

  public static CoroutineScope provideDrivingCoordinatorScope(
      DispatcherProvider dispatcherProvider) {
    // A null scope from the module throws here.
    return Preconditions.checkNotNullFromProvides(DrivingRuntimeModule.INSTANCE.provideDrivingCoordinatorScope(dispatcherProvider));
  }
}
