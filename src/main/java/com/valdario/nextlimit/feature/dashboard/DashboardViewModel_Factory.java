/*
 * Builds DashboardViewModel instances for Dagger from five dependencies: drive-session repository,
 * permission manager, user-preferences repository, car-connection monitor and driving-session UI
 * state source. create() captures five providers without resolving them. get() resolves all five
 * in declaration order and hands the values to newInstance, which passes them positionally to the
 * view model constructor.
 */
package com.valdario.nextlimit.feature.dashboard;

import com.valdario.nextlimit.core.domain.CarConnectionMonitor;
import com.valdario.nextlimit.core.domain.DriveSessionRepository;
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource;
import com.valdario.nextlimit.core.domain.PermissionManager;
import com.valdario.nextlimit.core.domain.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
  /**
   * All five provider fields are final and set once in the private constructor, so the set of
   * dependencies is fixed when create() runs.
   */
  private final Provider<DriveSessionRepository> driveSessionRepositoryProvider;

  private final Provider<PermissionManager> permissionManagerProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<CarConnectionMonitor> carConnectionMonitorProvider;

  private final Provider<DrivingSessionUiStateSource> drivingSessionUiStateSourceProvider;

  private DashboardViewModel_Factory(
      Provider<DriveSessionRepository> driveSessionRepositoryProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<CarConnectionMonitor> carConnectionMonitorProvider,
      Provider<DrivingSessionUiStateSource> drivingSessionUiStateSourceProvider) {
    this.driveSessionRepositoryProvider = driveSessionRepositoryProvider;
    this.permissionManagerProvider = permissionManagerProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.carConnectionMonitorProvider = carConnectionMonitorProvider;
    this.drivingSessionUiStateSourceProvider = drivingSessionUiStateSourceProvider;
  }

  @Override
  public DashboardViewModel get() {
    // The five providers are called left to right on every invocation. Any provider that throws
    // stops construction before the view model exists.
    return newInstance(driveSessionRepositoryProvider.get(), permissionManagerProvider.get(), userPreferencesRepositoryProvider.get(), carConnectionMonitorProvider.get(), drivingSessionUiStateSourceProvider.get());
  }

  public static DashboardViewModel_Factory create(
      Provider<DriveSessionRepository> driveSessionRepositoryProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<CarConnectionMonitor> carConnectionMonitorProvider,
      Provider<DrivingSessionUiStateSource> drivingSessionUiStateSourceProvider) {
    return new DashboardViewModel_Factory(driveSessionRepositoryProvider, permissionManagerProvider, userPreferencesRepositoryProvider, carConnectionMonitorProvider, drivingSessionUiStateSourceProvider);
  }

  /**
   * Argument order must match DashboardViewModel's constructor. Because all five parameter types
   * differ, a mismatched order fails to compile rather than miswiring dependencies.
   */
  public static DashboardViewModel newInstance(DriveSessionRepository driveSessionRepository,
      PermissionManager permissionManager,
      UserPreferencesRepository userPreferencesRepository,
      CarConnectionMonitor carConnectionMonitor,
      DrivingSessionUiStateSource drivingSessionUiStateSource) {
    return new DashboardViewModel(driveSessionRepository, permissionManager, userPreferencesRepository, carConnectionMonitor, drivingSessionUiStateSource);
  }
}
