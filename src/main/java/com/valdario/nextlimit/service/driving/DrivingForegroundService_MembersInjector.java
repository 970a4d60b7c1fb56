/*
 * Fills five fields of an existing DrivingForegroundService: a session coordinator, a notification
 * manager, a drive session repository, a dispatcher provider and a terminal store. injectMembers()
 * fetches each value from its provider and passes it to a static setter that assigns the field
 * directly. Because of this, those fields must be reachable from this package and cannot be
 * private. The service arrives already constructed, so its fields hold injected values only after
 * injectMembers() has run.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.DispatcherProvider;
import com.valdario.nextlimit.core.domain.DriveSessionRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class DrivingForegroundService_MembersInjector implements MembersInjector<DrivingForegroundService> {
  private final Provider<DrivingSessionCoordinator> coordinatorProvider;

  private final Provider<DrivingNotificationManager> notificationManagerProvider;

  private final Provider<DriveSessionRepository> repositoryProvider;

  private final Provider<DispatcherProvider> dispatcherProvider;

  private final Provider<DrivingSessionTerminalStore> terminalStoreProvider;

  private DrivingForegroundService_MembersInjector(
      Provider<DrivingSessionCoordinator> coordinatorProvider,
      Provider<DrivingNotificationManager> notificationManagerProvider,
      Provider<DriveSessionRepository> repositoryProvider,
      Provider<DispatcherProvider> dispatcherProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider) {
    this.coordinatorProvider = coordinatorProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.repositoryProvider = repositoryProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.terminalStoreProvider = terminalStoreProvider;
  }

  /**
   * Fields are set in a fixed order, coordinator first and terminal store last. If a provider
   * throws partway, the fields before it are already assigned and the ones after it are left
   * untouched.
   */
  @Override
  public void injectMembers(DrivingForegroundService instance) {
    injectCoordinator(instance, coordinatorProvider.get());
    injectNotificationManager(instance, notificationManagerProvider.get());
    injectRepository(instance, repositoryProvider.get());
    injectDispatcherProvider(instance, dispatcherProvider.get());
    injectTerminalStore(instance, terminalStoreProvider.get());
  }

  /**
   * Returns the MembersInjector interface, so callers see only injectMembers(); the static inject
   * methods below stay public for setting one field at a time.
   */
  public static MembersInjector<DrivingForegroundService> create(
      Provider<DrivingSessionCoordinator> coordinatorProvider,
      Provider<DrivingNotificationManager> notificationManagerProvider,
      Provider<DriveSessionRepository> repositoryProvider,
      Provider<DispatcherProvider> dispatcherProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider) {
    return new DrivingForegroundService_MembersInjector(coordinatorProvider, notificationManagerProvider, repositoryProvider, dispatcherProvider, terminalStoreProvider);
  }

  /**
   * Assigns the value straight to the field with no checks, so whatever is passed, including null,
   * replaces the current coordinator.
   */
  public static void injectCoordinator(DrivingForegroundService instance,
      DrivingSessionCoordinator coordinator) {
    instance.coordinator = coordinator;
  }

  public static void injectNotificationManager(DrivingForegroundService instance,
      DrivingNotificationManager notificationManager) {
    instance.notificationManager = notificationManager;
  }

  public static void injectRepository(DrivingForegroundService instance,
      DriveSessionRepository repository) {
    instance.repository = repository;
  }

  /**
   * The field is named dispatcherProvider like the injector's own provider field, but it receives
   * a DispatcherProvider value obtained from that provider, not the provider itself.
   */
  public static void injectDispatcherProvider(DrivingForegroundService instance,
      DispatcherProvider dispatcherProvider) {
    instance.dispatcherProvider = dispatcherProvider;
  }

  /**
   * The same DrivingSessionTerminalStore type is also given to DrivingAnnouncementPipeline, so
   * both see the same terminal state only if its binding returns one shared object.
   */
  public static void injectTerminalStore(DrivingForegroundService instance,
      DrivingSessionTerminalStore terminalStore) {
    instance.terminalStore = terminalStore;
  }
}
