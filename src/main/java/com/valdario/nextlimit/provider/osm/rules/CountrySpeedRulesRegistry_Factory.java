/*
 * Creates CountrySpeedRulesRegistry objects with no arguments; get() builds a new registry every
 * time, while create() returns one factory shared by all callers through the lazily loaded
 * InstanceHolder.
 */
package com.valdario.nextlimit.provider.osm.rules;

import dagger.internal.Factory;

public final class CountrySpeedRulesRegistry_Factory implements Factory<CountrySpeedRulesRegistry> {
  @Override
  public CountrySpeedRulesRegistry get() {
    return newInstance();
  }

  public static CountrySpeedRulesRegistry_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CountrySpeedRulesRegistry newInstance() {
    return new CountrySpeedRulesRegistry();
  }

  private static final class InstanceHolder {
    static final CountrySpeedRulesRegistry_Factory INSTANCE = new CountrySpeedRulesRegistry_Factory();
  }
}
