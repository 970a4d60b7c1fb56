/*
 * Wraps CoreDataModule.provideDriveSessionRepository as a Dagger factory with no dependencies.
 * Because the factory holds no state, create hands out one shared instance that InstanceHolder
 * creates when its class is loaded on first use. get delegates to the module method and throws if
 * it returns null.
 */
package com.valdario.nextlimit.core.data.di;

import com.valdario.nextlimit.core.domain.DriveSessionRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CoreDataModule_ProvideDriveSessionRepositoryFactory implements Factory<DriveSessionRepository> {
  @Override
  public DriveSessionRepository get() {
    return provideDriveSessionRepository();
  }

  public static CoreDataModule_ProvideDriveSessionRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DriveSessionRepository provideDriveSessionRepository() {
    return Preconditions.checkNotNullFromProvides(CoreDataModule.INSTANCE.provideDriveSessionRepository());
  }

  private static final class InstanceHolder {
    static final CoreDataModule_ProvideDriveSessionRepositoryFactory INSTANCE = new CoreDataModule_ProvideDriveSessionRepositoryFactory();
  }
}
