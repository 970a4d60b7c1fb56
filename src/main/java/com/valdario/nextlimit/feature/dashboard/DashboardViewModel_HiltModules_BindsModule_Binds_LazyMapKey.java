/*
 * Holds DashboardViewModel's fully qualified name as the lazy class key for BindsModule's binding.
 */
package com.valdario.nextlimit.feature.dashboard;

public final class DashboardViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DashboardViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.dashboard.DashboardViewModel";
}
