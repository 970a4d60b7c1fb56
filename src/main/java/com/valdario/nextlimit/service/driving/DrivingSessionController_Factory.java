/*
 * Builds DrivingSessionController instances for Dagger from four dependencies: a Context, a
 * PermissionManager, a DriveSessionRepository and a DrivingSessionTerminalStore. create only
 * stores the providers. get resolves each provider in turn and passes the results to newInstance,
 * which calls the controller's constructor directly.
 */
package com.valdario.nextlimit.service.driving;

import android.content.Context;

import com.valdario.nextlimit.core.domain.DriveSessionRepository;
import com.valdario.nextlimit.core.domain.PermissionManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DrivingSessionController_Factory implements Factory<DrivingSessionController> {
  private final Provider<Context> contextProvider;

  private final Provider<PermissionManager> permissionManagerProvider;

  private final Provider<DriveSessionRepository> driveSessionRepositoryProvider;

  /**
   * The DrivingSessionTerminalStore type is also injected by the coordinator and UI inputs
   * factories. Whether they all share one instance is decided by the component's scoping, not
   * here.
   */
  private final Provider<DrivingSessionTerminalStore> terminalStoreProvider;

  private DrivingSessionController_Factory(Provider<Context> contextProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<DriveSessionRepository> driveSessionRepositoryProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider) {
    this.contextProvider = contextProvider;
    this.permissionManagerProvider = permissionManagerProvider;
    this.driveSessionRepositoryProvider = driveSessionRepositoryProvider;
    this.terminalStoreProvider = terminalStoreProvider;
  }

  @Override
  public DrivingSessionController get() {
    // The providers are resolved in constructor-parameter order on every call, so each get builds
    // a new controller unless the binding is scoped elsewhere.
    return newInstance(contextProvider.get(), permissionManagerProvider.get(), driveSessionRepositoryProvider.get(), terminalStoreProvider.get());
  }

  public static DrivingSessionController_Factory create(Provider<Context> contextProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<DriveSessionRepository> driveSessionRepositoryProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider) {
    return new DrivingSessionController_Factory(contextProvider, permissionManagerProvider, driveSessionRepositoryProvider, terminalStoreProvider);
  }

  /**
   * This lets a controller be built directly when the four dependencies are already at hand, with
   * no providers involved.
   */
  public static DrivingSessionController newInstance(Context context,
      PermissionManager permissionManager,
      DriveSessionRepository driveSessionRepository,
      DrivingSessionTerminalStore terminalStore) {
    return new DrivingSessionController(context, permissionManager, driveSessionRepository, terminalStore);
  }
}
