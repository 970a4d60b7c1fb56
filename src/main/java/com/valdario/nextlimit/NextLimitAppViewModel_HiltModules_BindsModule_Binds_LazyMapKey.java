/*
 * Holds the class name that serves as the lazy map key for the BindsModule entry.
 */
package com.valdario.nextlimit;

public final class NextLimitAppViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.valdario.nextlimit.NextLimitAppViewModel";

  static NextLimitAppViewModel keepFieldType;
}
