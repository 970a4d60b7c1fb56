/*
 * Builds OnboardingViewModel instances for Dagger. create stores four providers, and each get call
 * pulls one value from each of them, in constructor order, then hands them to newInstance, which
 * invokes the constructor.
 */
package com.valdario.nextlimit.feature.onboarding;

import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.PermissionManager;
import com.valdario.nextlimit.core.domain.SpeechEngine;
import com.valdario.nextlimit.core.domain.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<PermissionManager> permissionManagerProvider;

  private final Provider<SpeechEngine> speechEngineProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<Clock> clockProvider;

  /**
   * The constructor is private, so factories come only from create, which passes the providers
   * through unchanged.
   */
  private OnboardingViewModel_Factory(Provider<PermissionManager> permissionManagerProvider,
      Provider<SpeechEngine> speechEngineProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<Clock> clockProvider) {
    this.permissionManagerProvider = permissionManagerProvider;
    this.speechEngineProvider = speechEngineProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // Every call queries all four providers again, so whether dependencies are shared between view
    // models depends on how the providers are scoped.
    return newInstance(permissionManagerProvider.get(), speechEngineProvider.get(), userPreferencesRepositoryProvider.get(), clockProvider.get());
  }

  public static OnboardingViewModel_Factory create(
      Provider<PermissionManager> permissionManagerProvider,
      Provider<SpeechEngine> speechEngineProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<Clock> clockProvider) {
    return new OnboardingViewModel_Factory(permissionManagerProvider, speechEngineProvider, userPreferencesRepositoryProvider, clockProvider);
  }

  /**
   * A direct construction path for callers that already hold the dependencies. The parameter order
   * matches OnboardingViewModel's constructor.
   */
  public static OnboardingViewModel newInstance(PermissionManager permissionManager,
      SpeechEngine speechEngine, UserPreferencesRepository userPreferencesRepository, Clock clock) {
    return new OnboardingViewModel(permissionManager, speechEngine, userPreferencesRepository, clock);
  }
}
