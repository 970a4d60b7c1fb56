/*
 * Holds the same fully qualified name as the lazy key for KeyModule's Boolean entry, and it must
 * match the BindsModule key string.
 */
package com.valdario.nextlimit.feature.settings;

public final class OfflineMapsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static com.valdario.nextlimit.feature.settings.OfflineMapsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.settings.OfflineMapsViewModel";
}
