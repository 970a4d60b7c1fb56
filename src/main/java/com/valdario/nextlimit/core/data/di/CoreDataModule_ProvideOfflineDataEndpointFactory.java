/*
 * Lets Dagger obtain an OfflineDataEndpoint from CoreDataModule without any inputs. get and the
 * static provideOfflineDataEndpoint both end in the module call, and a null result raises an
 * exception. create reuses the single factory instance that InstanceHolder creates when it is
 * first touched.
 */
package com.valdario.nextlimit.core.data.di;

import com.valdario.nextlimit.core.data.offline.OfflineDataEndpoint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CoreDataModule_ProvideOfflineDataEndpointFactory implements Factory<OfflineDataEndpoint> {
  @Override
  public OfflineDataEndpoint get() {
    return provideOfflineDataEndpoint();
  }

  public static CoreDataModule_ProvideOfflineDataEndpointFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OfflineDataEndpoint provideOfflineDataEndpoint() {
    return Preconditions.checkNotNullFromProvides(CoreDataModule.INSTANCE.provideOfflineDataEndpoint());
  }

  private static final class InstanceHolder {
    static final CoreDataModule_ProvideOfflineDataEndpointFactory INSTANCE = new CoreDataModule_ProvideOfflineDataEndpointFactory();
  }
}
