/*
 * Supplies the DecelerationAdvisor made by OsmProviderModule.Companion, through a stateless
 * factory shared as one instance. The provider method takes no arguments, so the factory holds no
 * providers. If the module method returns null, checkNotNullFromProvides throws, so the null never
 * reaches an injection site.
 */
package com.valdario.nextlimit.provider.osm;

import com.valdario.nextlimit.core.domain.DecelerationAdvisor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class OsmProviderModule_Companion_ProvideDecelerationAdvisorFactory implements Factory<DecelerationAdvisor> {
  @Override
  public DecelerationAdvisor get() {
    return provideDecelerationAdvisor();
  }

  public static OsmProviderModule_Companion_ProvideDecelerationAdvisorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DecelerationAdvisor provideDecelerationAdvisor() {
    return Preconditions.checkNotNullFromProvides(OsmProviderModule.Companion.provideDecelerationAdvisor());
  }

  private static final class InstanceHolder {
    static final OsmProviderModule_Companion_ProvideDecelerationAdvisorFactory INSTANCE = new OsmProviderModule_Companion_ProvideDecelerationAdvisorFactory();
  }
}
