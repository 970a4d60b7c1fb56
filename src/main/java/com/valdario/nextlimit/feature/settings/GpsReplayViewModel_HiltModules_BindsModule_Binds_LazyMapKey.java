/*
 * Supplies GpsReplayViewModel's fully qualified name as the string key for the BindsModule map
 * entry, so lookup works by name without loading the class.
 */
package com.valdario.nextlimit.feature.settings;

public final class GpsReplayViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static com.valdario.nextlimit.feature.settings.GpsReplayViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.settings.GpsReplayViewModel";
}
