/*
 * Holds the class-name string that keys KeyModule's lazy map entry for DrivingViewModel.
 */
package com.valdario.nextlimit.feature.driving;

public final class DrivingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DrivingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.driving.DrivingViewModel";
}
