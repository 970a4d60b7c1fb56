/*
 * Fills the two dependency fields of a NextLimitCarAppService from Dagger providers. create builds
 * an injector that holds both providers. injectMembers pulls one value from each and hands it to
 * the static setters, which write the fields directly, so those fields must be reachable from this
 * package.
 */
package com.valdario.nextlimit.auto;

import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource;
import com.valdario.nextlimit.service.driving.DrivingSessionController;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class NextLimitCarAppService_MembersInjector implements MembersInjector<NextLimitCarAppService> {
  private final Provider<DrivingSessionController> sessionControllerProvider;

  private final Provider<DrivingSessionUiStateSource> sessionUiStateSourceProvider;

  private NextLimitCarAppService_MembersInjector(
      Provider<DrivingSessionController> sessionControllerProvider,
      Provider<DrivingSessionUiStateSource> sessionUiStateSourceProvider) {
    this.sessionControllerProvider = sessionControllerProvider;
    this.sessionUiStateSourceProvider = sessionUiStateSourceProvider;
  }

  @Override
  public void injectMembers(NextLimitCarAppService instance) {
    // Each call asks the providers again, so whether instances are shared depends on the
    // providers' scoping, not on this class.
    injectSessionController(instance, sessionControllerProvider.get());
    injectSessionUiStateSource(instance, sessionUiStateSourceProvider.get());
  }

  public static MembersInjector<NextLimitCarAppService> create(
      Provider<DrivingSessionController> sessionControllerProvider,
      Provider<DrivingSessionUiStateSource> sessionUiStateSourceProvider) {
    return new NextLimitCarAppService_MembersInjector(sessionControllerProvider, sessionUiStateSourceProvider);
  }

  /**
   * Usable without an injector instance when the value is already in hand; it assigns with no null
   * check.
   */
  public static void injectSessionController(NextLimitCarAppService instance,
      DrivingSessionController sessionController) {
    instance.sessionController = sessionController;
  }

  public static void injectSessionUiStateSource(NextLimitCarAppService instance,
      DrivingSessionUiStateSource sessionUiStateSource) {
    instance.sessionUiStateSource = sessionUiStateSource;
  }
}
