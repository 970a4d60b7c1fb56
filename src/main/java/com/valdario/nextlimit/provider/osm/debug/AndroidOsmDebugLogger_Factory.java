/*
 * Builds AndroidOsmDebugLogger objects, which take no arguments; each get() returns a new logger,
 * while create() always returns the same factory, made when InstanceHolder is first loaded.
 */
package com.valdario.nextlimit.provider.osm.debug;

import dagger.internal.Factory;

public final class AndroidOsmDebugLogger_Factory implements Factory<AndroidOsmDebugLogger> {
  @Override
  public AndroidOsmDebugLogger get() {
    return newInstance();
  }

  public static AndroidOsmDebugLogger_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AndroidOsmDebugLogger newInstance() {
    return new AndroidOsmDebugLogger();
  }

  private static final class InstanceHolder {
    static final AndroidOsmDebugLogger_Factory INSTANCE = new AndroidOsmDebugLogger_Factory();
  }
}
