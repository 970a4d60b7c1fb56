/*
 * Holds the same key class name as the BindsModule entry, here used for the KeyModule provide
 * entry.
 */
package com.valdario.nextlimit;

public final class NextLimitAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.valdario.nextlimit.NextLimitAppViewModel";

  static NextLimitAppViewModel keepFieldType;
}
