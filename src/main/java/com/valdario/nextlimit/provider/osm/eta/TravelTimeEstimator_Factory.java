/*
 * Hands out a new TravelTimeEstimator on every get() or newInstance() call; create() returns one
 * shared factory, since the factory holds no state of its own.
 */
package com.valdario.nextlimit.provider.osm.eta;

import dagger.internal.Factory;

public final class TravelTimeEstimator_Factory implements Factory<TravelTimeEstimator> {
  @Override
  public TravelTimeEstimator get() {
    return newInstance();
  }

  public static TravelTimeEstimator_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TravelTimeEstimator newInstance() {
    return new TravelTimeEstimator();
  }

  private static final class InstanceHolder {
    static final TravelTimeEstimator_Factory INSTANCE = new TravelTimeEstimator_Factory();
  }
}
