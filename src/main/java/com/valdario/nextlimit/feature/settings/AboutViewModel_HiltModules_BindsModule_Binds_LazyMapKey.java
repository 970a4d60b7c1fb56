/*
 * Holds AboutViewModel's fully qualified name as the string key for the lazy class-key binding, so
 * the map entry is found by name rather than by loading the Class.
 */
package com.valdario.nextlimit.feature.settings;

public final class AboutViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static com.valdario.nextlimit.feature.settings.AboutViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.settings.AboutViewModel";
}
