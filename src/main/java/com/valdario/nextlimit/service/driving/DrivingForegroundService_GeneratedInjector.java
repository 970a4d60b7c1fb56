/*
 * Declares one method that takes an already constructed DrivingForegroundService and fills in its
 * dependencies.
 */
package com.valdario.nextlimit.service.driving;

public interface DrivingForegroundService_GeneratedInjector {
  void injectDrivingForegroundService(DrivingForegroundService drivingForegroundService);
}
