package com.valdario.nextlimit.feature.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * This must equal the fully qualified name of SettingsViewModel, or the map lookup misses.
   */
  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.settings.SettingsViewModel";

  // Typed reference that ties the key name above to the view model class.
  static SettingsViewModel keepFieldType;
}
