/*
 * Exposes CoreDataModule's provideClock to Dagger through a stateless factory. create always
 * returns the single instance held in InstanceHolder, and each get calls the module method and
 * fails if it returns null.
 */
package com.valdario.nextlimit.core.data.di;

import com.valdario.nextlimit.core.domain.Clock;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CoreDataModule_ProvideClockFactory implements Factory<Clock> {
  @Override
  public Clock get() {
    return provideClock();
  }

  public static CoreDataModule_ProvideClockFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Clock provideClock() {
    return Preconditions.checkNotNullFromProvides(CoreDataModule.INSTANCE.provideClock());
  }

  private static final class InstanceHolder {
    static final CoreDataModule_ProvideClockFactory INSTANCE = new CoreDataModule_ProvideClockFactory();
  }
}
