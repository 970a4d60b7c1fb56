/*
 * Holds DashboardViewModel's fully qualified name as the lazy class key for KeyModule's provide
 * entry.
 */
package com.valdario.nextlimit.feature.dashboard;

public final class DashboardViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DashboardViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.dashboard.DashboardViewModel";
}
