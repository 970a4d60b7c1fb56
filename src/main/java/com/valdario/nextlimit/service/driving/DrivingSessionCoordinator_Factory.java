/*
 * Builds DrivingSessionCoordinator instances for Dagger from ten dependencies. They include the
 * repository, the location and speed-limit sources, the runtime and terminal stores, the
 * announcement pipeline, a UI state source, a Clock and an owning CoroutineScope. The constructor
 * only stores the providers. Nothing is resolved until get, which pulls every dependency and
 * forwards them to newInstance in the coordinator constructor's parameter order. newInstance can
 * also be called directly with ready-made objects.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.DriveSessionRepository;
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource;
import com.valdario.nextlimit.core.domain.LocationSource;
import com.valdario.nextlimit.core.domain.PermissionManager;
import com.valdario.nextlimit.core.domain.SpeedLimitProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class DrivingSessionCoordinator_Factory implements Factory<DrivingSessionCoordinator> {
  private final Provider<DriveSessionRepository> repositoryProvider;

  private final Provider<LocationSource> locationSourceProvider;

  /**
   * Holds a Provider of SpeedLimitProvider, so get must be called on it to reach the
   * SpeedLimitProvider itself.
   */
  private final Provider<SpeedLimitProvider> speedLimitProvider;

  private final Provider<PermissionManager> permissionManagerProvider;

  /**
   * Because it is typed as DrivingSessionRuntimeStore, this is fed by whatever binding the
   * component has for that type, such as the module's provideRuntimeStore.
   */
  private final Provider<DrivingSessionRuntimeStore> runtimeStoreProvider;

  private final Provider<DrivingAnnouncementPipeline> announcementPipelineProvider;

  private final Provider<DrivingSessionTerminalStore> terminalStoreProvider;

  private final Provider<DrivingSessionUiStateSource> uiStateSourceProvider;

  private final Provider<Clock> clockProvider;

  /**
   * Supplies the CoroutineScope that the coordinator receives as its owner scope. Which scope
   * binding feeds it is chosen by the component, and this factory neither creates nor cancels that
   * scope.
   */
  private final Provider<CoroutineScope> ownerScopeProvider;

  private DrivingSessionCoordinator_Factory(Provider<DriveSessionRepository> repositoryProvider,
      Provider<LocationSource> locationSourceProvider,
      Provider<SpeedLimitProvider> speedLimitProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<DrivingSessionRuntimeStore> runtimeStoreProvider,
      Provider<DrivingAnnouncementPipeline> announcementPipelineProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider,
      Provider<DrivingSessionUiStateSource> uiStateSourceProvider, Provider<Clock> clockProvider,
      Provider<CoroutineScope> ownerScopeProvider) {
    this.repositoryProvider = repositoryProvider;
    this.locationSourceProvider = locationSourceProvider;
    this.speedLimitProvider = speedLimitProvider;
    this.permissionManagerProvider = permissionManagerProvider;
    this.runtimeStoreProvider = runtimeStoreProvider;
    this.announcementPipelineProvider = announcementPipelineProvider;
    this.terminalStoreProvider = terminalStoreProvider;
    this.uiStateSourceProvider = uiStateSourceProvider;
    this.clockProvider = clockProvider;
    this.ownerScopeProvider = ownerScopeProvider;
  }

  @Override
  public DrivingSessionCoordinator get() {
    // All ten providers are resolved on each call, left to right in constructor order. If one of
    // them throws, construction stops before the coordinator exists.
    return newInstance(repositoryProvider.get(), locationSourceProvider.get(), speedLimitProvider.get(), permissionManagerProvider.get(), runtimeStoreProvider.get(), announcementPipelineProvider.get(), terminalStoreProvider.get(), uiStateSourceProvider.get(), clockProvider.get(), ownerScopeProvider.get());
  }

  /**
   * This only stores the providers, so it can be called while the graph is still being wired.
   */
  public static DrivingSessionCoordinator_Factory create(
      Provider<DriveSessionRepository> repositoryProvider,
      Provider<LocationSource> locationSourceProvider,
      Provider<SpeedLimitProvider> speedLimitProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<DrivingSessionRuntimeStore> runtimeStoreProvider,
      Provider<DrivingAnnouncementPipeline> announcementPipelineProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider,
      Provider<DrivingSessionUiStateSource> uiStateSourceProvider, Provider<Clock> clockProvider,
      Provider<CoroutineScope> ownerScopeProvider) {
    return new DrivingSessionCoordinator_Factory(repositoryProvider, locationSourceProvider, speedLimitProvider, permissionManagerProvider, runtimeStoreProvider, announcementPipelineProvider, terminalStoreProvider, uiStateSourceProvider, clockProvider, ownerScopeProvider);
  }

  public static DrivingSessionCoordinator newInstance(
      DriveSessionRepository repository,
      LocationSource locationSource,
      SpeedLimitProvider speedLimitProvider,
      PermissionManager permissionManager,
      DrivingSessionRuntimeStore runtimeStore,
      DrivingAnnouncementPipeline announcementPipeline,
      DrivingSessionTerminalStore terminalStore,
      DrivingSessionUiStateSource uiStateSource,
      Clock clock,
      CoroutineScope ownerScope) {
    // Each dependency is passed straight through. This factory adds no checks of its own, so any
    // null handling belongs to the coordinator.
    return new DrivingSessionCoordinator(repository, locationSource, speedLimitProvider, permissionManager, runtimeStore, announcementPipeline, terminalStore, uiStateSource, clock, ownerScope);
  }
}
