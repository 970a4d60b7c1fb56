/*
 * Builds OfflineMapsViewModel instances for Dagger from four dependencies: the map manager, the
 * preferences repository and two schedulers. create() keeps one Provider for each, and get()
 * resolves all four and passes them to newInstance(), which calls the view model constructor. No
 * state is kept besides the providers, so sharing between view models depends only on provider
 * scope.
 */
package com.valdario.nextlimit.feature.settings;

import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler;
import com.valdario.nextlimit.core.domain.OfflineMapManager;
import com.valdario.nextlimit.core.domain.OfflineUpdateScheduler;
import com.valdario.nextlimit.core.domain.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineMapsViewModel_Factory implements Factory<OfflineMapsViewModel> {
  /**
   * Held as providers so each dependency is resolved lazily, once for every view model get()
   * creates.
   */
  private final Provider<OfflineMapManager> managerProvider;

  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<OfflineUpdateScheduler> updateSchedulerProvider;

  private final Provider<DynamicRoadDataSyncScheduler> dynamicSyncSchedulerProvider;

  private OfflineMapsViewModel_Factory(Provider<OfflineMapManager> managerProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<OfflineUpdateScheduler> updateSchedulerProvider,
      Provider<DynamicRoadDataSyncScheduler> dynamicSyncSchedulerProvider) {
    this.managerProvider = managerProvider;
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.updateSchedulerProvider = updateSchedulerProvider;
    this.dynamicSyncSchedulerProvider = dynamicSyncSchedulerProvider;
  }

  @Override
  public OfflineMapsViewModel get() {
    // The providers are resolved in constructor order: manager, preferences, update scheduler,
    // then sync scheduler. An exception from any of them aborts construction before the view model
    // exists.
    return newInstance(managerProvider.get(), preferencesRepositoryProvider.get(), updateSchedulerProvider.get(), dynamicSyncSchedulerProvider.get());
  }

  public static OfflineMapsViewModel_Factory create(Provider<OfflineMapManager> managerProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<OfflineUpdateScheduler> updateSchedulerProvider,
      Provider<DynamicRoadDataSyncScheduler> dynamicSyncSchedulerProvider) {
    return new OfflineMapsViewModel_Factory(managerProvider, preferencesRepositoryProvider, updateSchedulerProvider, dynamicSyncSchedulerProvider);
  }

  /**
   * Lets callers holding the four dependencies build the view model directly, passing them
   * straight through in constructor order.
   */
  public static OfflineMapsViewModel newInstance(OfflineMapManager manager,
      UserPreferencesRepository preferencesRepository,
      OfflineUpdateScheduler updateScheduler, DynamicRoadDataSyncScheduler dynamicSyncScheduler) {
    return new OfflineMapsViewModel(manager, preferencesRepository, updateScheduler, dynamicSyncScheduler);
  }
}
