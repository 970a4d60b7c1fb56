/*
 * Builds DrivingViewModel instances for Dagger. create stores four Provider objects, and each get
 * call pulls one value from every provider and passes them to newInstance, which calls the view
 * model's constructor. The factory keeps no state besides those providers, so a single factory can
 * serve any number of get calls.
 */
package com.valdario.nextlimit.feature.driving;

import com.valdario.nextlimit.core.domain.CommunityReportingService;
import com.valdario.nextlimit.core.domain.DrivingAssistService;
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource;
import com.valdario.nextlimit.core.domain.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DrivingViewModel_Factory implements Factory<DrivingViewModel> {
  private final Provider<DrivingSessionUiStateSource> drivingSessionUiStateSourceProvider;

  private final Provider<DrivingAssistService> drivingAssistServiceProvider;

  private final Provider<CommunityReportingService> communityReportingServiceProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  /**
   * The constructor is private, so create is the only way to get a factory; it stores the
   * providers as given.
   */
  private DrivingViewModel_Factory(
      Provider<DrivingSessionUiStateSource> drivingSessionUiStateSourceProvider,
      Provider<DrivingAssistService> drivingAssistServiceProvider,
      Provider<CommunityReportingService> communityReportingServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.drivingSessionUiStateSourceProvider = drivingSessionUiStateSourceProvider;
    this.drivingAssistServiceProvider = drivingAssistServiceProvider;
    this.communityReportingServiceProvider = communityReportingServiceProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public DrivingViewModel get() {
    // All four providers are queried again on every call, in constructor-parameter order. Whether
    // the view models share their dependencies therefore depends on how those providers are
    // scoped, not on this class.
    return newInstance(drivingSessionUiStateSourceProvider.get(), drivingAssistServiceProvider.get(), communityReportingServiceProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static DrivingViewModel_Factory create(
      Provider<DrivingSessionUiStateSource> drivingSessionUiStateSourceProvider,
      Provider<DrivingAssistService> drivingAssistServiceProvider,
      Provider<CommunityReportingService> communityReportingServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new DrivingViewModel_Factory(drivingSessionUiStateSourceProvider, drivingAssistServiceProvider, communityReportingServiceProvider, userPreferencesRepositoryProvider);
  }

  /**
   * Builds the view model directly from ready values without going through the providers. The
   * argument order must match DrivingViewModel's constructor.
   */
  public static DrivingViewModel newInstance(
      DrivingSessionUiStateSource drivingSessionUiStateSource,
      DrivingAssistService drivingAssistService, CommunityReportingService communityReportingService,
      UserPreferencesRepository userPreferencesRepository) {
    return new DrivingViewModel(drivingSessionUiStateSource, drivingAssistService, communityReportingService, userPreferencesRepository);
  }
}
