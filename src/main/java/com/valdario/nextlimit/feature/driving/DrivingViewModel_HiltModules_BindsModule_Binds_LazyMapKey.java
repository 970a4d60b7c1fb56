/*
 * Holds the class-name string that keys BindsModule's lazy map entry for DrivingViewModel.
 */
package com.valdario.nextlimit.feature.driving;

public final class DrivingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DrivingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.driving.DrivingViewModel";
}
