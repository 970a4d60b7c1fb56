/*
 * Builds NextLimitAppViewModel instances from two held providers, one for user preferences and one
 * for drive sessions. create stores the providers. Each get call pulls one value from each
 * provider and passes them to newInstance, which calls the constructor.
 */
package com.valdario.nextlimit;

import com.valdario.nextlimit.core.domain.DriveSessionRepository;
import com.valdario.nextlimit.core.domain.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NextLimitAppViewModel_Factory implements Factory<NextLimitAppViewModel> {
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<DriveSessionRepository> driveSessionRepositoryProvider;

  private NextLimitAppViewModel_Factory(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<DriveSessionRepository> driveSessionRepositoryProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.driveSessionRepositoryProvider = driveSessionRepositoryProvider;
  }

  @Override
  public NextLimitAppViewModel get() {
    // The arguments are fetched in constructor order, preferences first, and fetched again on
    // every call. Because newInstance always uses new, each get returns a distinct view model.
    return newInstance(userPreferencesRepositoryProvider.get(), driveSessionRepositoryProvider.get());
  }

  public static NextLimitAppViewModel_Factory create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<DriveSessionRepository> driveSessionRepositoryProvider) {
    return new NextLimitAppViewModel_Factory(userPreferencesRepositoryProvider, driveSessionRepositoryProvider);
  }

  /**
   * Takes repositories that are already resolved and skips the providers; get also goes through
   * here.
   */
  public static NextLimitAppViewModel newInstance(
      UserPreferencesRepository userPreferencesRepository,
      DriveSessionRepository driveSessionRepository) {
    return new NextLimitAppViewModel(userPreferencesRepository, driveSessionRepository);
  }
}
