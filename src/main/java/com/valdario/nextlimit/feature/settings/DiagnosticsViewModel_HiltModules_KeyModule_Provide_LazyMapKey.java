/*
 * Gives the same fully qualified name as the lazy key for KeyModule's Boolean entry. It must match
 * the BindsModule key for the two entries to line up.
 */
package com.valdario.nextlimit.feature.settings;

public final class DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static com.valdario.nextlimit.feature.settings.DiagnosticsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.settings.DiagnosticsViewModel";
}
