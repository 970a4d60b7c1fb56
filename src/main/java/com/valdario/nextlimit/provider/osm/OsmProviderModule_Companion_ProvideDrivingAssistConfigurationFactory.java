/*
 * Supplies the DrivingAssistConfiguration that OsmProviderModule.Companion builds. Both get and
 * the static method call the module on every use, so whether the same configuration object comes
 * back depends on that module method. A null result throws through checkNotNullFromProvides.
 */
package com.valdario.nextlimit.provider.osm;

import com.valdario.nextlimit.core.model.DrivingAssistConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class OsmProviderModule_Companion_ProvideDrivingAssistConfigurationFactory implements Factory<DrivingAssistConfiguration> {
  @Override
  public DrivingAssistConfiguration get() {
    return provideDrivingAssistConfiguration();
  }

  public static OsmProviderModule_Companion_ProvideDrivingAssistConfigurationFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DrivingAssistConfiguration provideDrivingAssistConfiguration() {
    return Preconditions.checkNotNullFromProvides(OsmProviderModule.Companion.provideDrivingAssistConfiguration());
  }

  /**
   * Created on the first create call. Class initialization runs once, so every caller shares this
   * instance.
   */
  private static final class InstanceHolder {
    static final OsmProviderModule_Companion_ProvideDrivingAssistConfigurationFactory INSTANCE = new OsmProviderModule_Companion_ProvideDrivingAssistConfigurationFactory();
  }
}
