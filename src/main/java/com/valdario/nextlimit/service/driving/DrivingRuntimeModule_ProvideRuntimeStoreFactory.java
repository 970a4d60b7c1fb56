/*
 * Provides the DrivingSessionRuntimeStore binding. It takes a DataStoreDrivingSessionRuntimeStore
 * from storeProvider and passes it through DrivingRuntimeModule.INSTANCE.provideRuntimeStore.
 * Consumers therefore ask for DrivingSessionRuntimeStore while the instance comes from the
 * DataStoreDrivingSessionRuntimeStore binding.
 */
package com.valdario.nextlimit.service.driving;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DrivingRuntimeModule_ProvideRuntimeStoreFactory implements Factory<DrivingSessionRuntimeStore> {
  private final Provider<DataStoreDrivingSessionRuntimeStore> storeProvider;

  private DrivingRuntimeModule_ProvideRuntimeStoreFactory(
      Provider<DataStoreDrivingSessionRuntimeStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public DrivingSessionRuntimeStore get() {
    // The store is resolved on each get call, and the module's return value is null-checked before
    // it is handed on.
    return provideRuntimeStore(storeProvider.get());
  }

  public static DrivingRuntimeModule_ProvideRuntimeStoreFactory create(
      Provider<DataStoreDrivingSessionRuntimeStore> storeProvider) {
    return new DrivingRuntimeModule_ProvideRuntimeStoreFactory(storeProvider);
  }

  public static DrivingSessionRuntimeStore provideRuntimeStore(
      DataStoreDrivingSessionRuntimeStore store) {
    return Preconditions.checkNotNullFromProvides(DrivingRuntimeModule.INSTANCE.provideRuntimeStore(store));
  }
}
