/*
 * Builds SettingsViewModel instances for Dagger from five dependency providers. create stores the
 * providers in a new factory, and each get() call then asks every provider for a value. The five
 * results go to newInstance, which calls the SettingsViewModel constructor directly, so each get()
 * produces a new view model.
 */
package com.valdario.nextlimit.feature.settings;

import com.valdario.nextlimit.core.domain.AudioFocusController;
import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.DriveSessionRepository;
import com.valdario.nextlimit.core.domain.SpeechEngine;
import com.valdario.nextlimit.core.domain.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  // There is one provider per SettingsViewModel constructor parameter, and each is held for the
  // factory's whole lifetime.
  private final Provider<SpeechEngine> speechEngineProvider;

  private final Provider<AudioFocusController> audioFocusControllerProvider;

  private final Provider<DriveSessionRepository> driveSessionRepositoryProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<Clock> clockProvider;

  // The constructor is private, so create is the only way to build a factory.
  private SettingsViewModel_Factory(Provider<SpeechEngine> speechEngineProvider,
      Provider<AudioFocusController> audioFocusControllerProvider,
      Provider<DriveSessionRepository> driveSessionRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<Clock> clockProvider) {
    this.speechEngineProvider = speechEngineProvider;
    this.audioFocusControllerProvider = audioFocusControllerProvider;
    this.driveSessionRepositoryProvider = driveSessionRepositoryProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Providers are queried on every call rather than cached in the factory, and the argument
    // order matches newInstance's parameter order.
    return newInstance(speechEngineProvider.get(), audioFocusControllerProvider.get(), driveSessionRepositoryProvider.get(), userPreferencesRepositoryProvider.get(), clockProvider.get());
  }

  // This is the static entry point; it only wraps the providers, so none of them is asked for a
  // value yet.
  public static SettingsViewModel_Factory create(Provider<SpeechEngine> speechEngineProvider,
      Provider<AudioFocusController> audioFocusControllerProvider,
      Provider<DriveSessionRepository> driveSessionRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<Clock> clockProvider) {
    return new SettingsViewModel_Factory(speechEngineProvider, audioFocusControllerProvider, driveSessionRepositoryProvider, userPreferencesRepositoryProvider, clockProvider);
  }

  // Static path for callers that already hold the dependencies; it bypasses the providers
  // entirely.
  public static SettingsViewModel newInstance(SpeechEngine speechEngine,
      AudioFocusController audioFocusController, DriveSessionRepository driveSessionRepository,
      UserPreferencesRepository userPreferencesRepository, Clock clock) {
    return new SettingsViewModel(speechEngine, audioFocusController, driveSessionRepository, userPreferencesRepository, clock);
  }
}
