/*
 * Builds a DrivingSessionTerminalStore for Dagger from a single Clock. get resolves the Clock from
 * clockProvider and passes it to newInstance, which calls the store's constructor.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.Clock;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DrivingSessionTerminalStore_Factory implements Factory<DrivingSessionTerminalStore> {
  private final Provider<Clock> clockProvider;

  private DrivingSessionTerminalStore_Factory(Provider<Clock> clockProvider) {
    this.clockProvider = clockProvider;
  }

  @Override
  public DrivingSessionTerminalStore get() {
    // Each call constructs a new store. Sharing one store across the controller, coordinator and
    // UI inputs depends on scoping outside this factory.
    return newInstance(clockProvider.get());
  }

  public static DrivingSessionTerminalStore_Factory create(Provider<Clock> clockProvider) {
    return new DrivingSessionTerminalStore_Factory(clockProvider);
  }

  public static DrivingSessionTerminalStore newInstance(
      Clock clock) {
    return new DrivingSessionTerminalStore(clock);
  }
}
