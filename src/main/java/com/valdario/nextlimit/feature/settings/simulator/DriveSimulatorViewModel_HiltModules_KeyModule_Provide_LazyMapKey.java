/*
 * Keeps the class name string that serves as the lazy map key for KeyModule's entry.
 */
package com.valdario.nextlimit.feature.settings.simulator;

public final class DriveSimulatorViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DriveSimulatorViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel";
}
