/*
 * Fills the drivingSessionController field of MainActivity from a held Provider. create wraps the
 * provider, and each injectMembers call asks it for a controller and assigns the result through
 * the static helper.
 */
package com.valdario.nextlimit;

import com.valdario.nextlimit.service.driving.DrivingSessionController;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<DrivingSessionController> drivingSessionControllerProvider;

  private MainActivity_MembersInjector(
      Provider<DrivingSessionController> drivingSessionControllerProvider) {
    this.drivingSessionControllerProvider = drivingSessionControllerProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // A new get call runs on every injection, and the provider decides whether that returns a
    // shared controller.
    injectDrivingSessionController(instance, drivingSessionControllerProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<DrivingSessionController> drivingSessionControllerProvider) {
    return new MainActivity_MembersInjector(drivingSessionControllerProvider);
  }

  public static void injectDrivingSessionController(MainActivity instance,
      DrivingSessionController drivingSessionController) {
    // The field is written directly from this class, so in MainActivity it cannot be private.
    instance.drivingSessionController = drivingSessionController;
  }
}
