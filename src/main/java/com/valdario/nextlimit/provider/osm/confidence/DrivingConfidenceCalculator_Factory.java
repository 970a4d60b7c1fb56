/*
 * Supplies DrivingConfidenceCalculator objects, which need no arguments: get() and newInstance()
 * build a new one on every call, while create() hands back one shared factory.
 */
package com.valdario.nextlimit.provider.osm.confidence;

import dagger.internal.Factory;

public final class DrivingConfidenceCalculator_Factory implements Factory<DrivingConfidenceCalculator> {
  @Override
  public DrivingConfidenceCalculator get() {
    return newInstance();
  }

  public static DrivingConfidenceCalculator_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DrivingConfidenceCalculator newInstance() {
    return new DrivingConfidenceCalculator();
  }

  /**
   * The JVM initializes this holder class once, on the first create() call, so INSTANCE is made
   * only then and only once, even across threads.
   */
  private static final class InstanceHolder {
    static final DrivingConfidenceCalculator_Factory INSTANCE = new DrivingConfidenceCalculator_Factory();
  }
}
