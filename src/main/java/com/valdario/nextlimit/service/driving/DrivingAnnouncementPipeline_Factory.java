/*
 * Builds DrivingAnnouncementPipeline objects from thirteen collaborators. These are five
 * announcement engines (speed, current speed limit, overspeed, safety zone and release), an audio
 * announcement coordinator, a speech engine, a user preferences repository, a runtime store, a
 * drive session repository, a terminal store, a clock and an owner CoroutineScope. The factory
 * keeps one provider per collaborator and calls them all in get(). It then passes the results to
 * newInstance(), which only forwards them to the constructor. The arguments are positional, so
 * their order must match in create(), the private constructor, get() and newInstance().
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine;
import com.valdario.nextlimit.core.domain.DriveSessionRepository;
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine;
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine;
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine;
import com.valdario.nextlimit.core.domain.SpeechEngine;
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine;
import com.valdario.nextlimit.core.domain.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class DrivingAnnouncementPipeline_Factory implements Factory<DrivingAnnouncementPipeline> {
  /**
   * The speed announcement engine is called announcementEngine throughout, unlike the other
   * engines, which keep their type names; it is always the first argument.
   */
  private final Provider<SpeedAnnouncementEngine> announcementEngineProvider;

  private final Provider<CurrentSpeedLimitAnnouncementEngine> currentSpeedLimitAnnouncementEngineProvider;

  private final Provider<OverspeedAnnouncementEngine> overspeedAnnouncementEngineProvider;

  private final Provider<SafetyZoneAnnouncementEngine> safetyZoneAnnouncementEngineProvider;

  private final Provider<ReleaseAnnouncementEngine> releaseAnnouncementEngineProvider;

  /**
   * Built by AudioAnnouncementCoordinator_Factory from an audio focus controller and a speech
   * engine, so the pipeline reaches a speech engine both through this coordinator and through
   * speechEngineProvider below.
   */
  private final Provider<AudioAnnouncementCoordinator> audioAnnouncementCoordinatorProvider;

  /**
   * This engine and the one inside the coordinator both come from SpeechEngine bindings. They are
   * the same object only if that binding returns one instance.
   */
  private final Provider<SpeechEngine> speechEngineProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  /**
   * Typed as DrivingSessionRuntimeStore, not as the DataStore-backed class, so the pipeline uses
   * whatever object the binding supplies for that type.
   */
  private final Provider<DrivingSessionRuntimeStore> runtimeStoreProvider;

  private final Provider<DriveSessionRepository> repositoryProvider;

  /**
   * DrivingForegroundService is injected with the same DrivingSessionTerminalStore type. The
   * pipeline and the service therefore see one terminal state only when that binding returns a
   * shared instance.
   */
  private final Provider<DrivingSessionTerminalStore> terminalStoreProvider;

  private final Provider<Clock> clockProvider;

  /**
   * The CoroutineScope comes from a provider, not from the pipeline itself. Its lifetime, and that
   * of anything run in it, is controlled by the code that supplies it, not by this factory.
   */
  private final Provider<CoroutineScope> ownerScopeProvider;

  private DrivingAnnouncementPipeline_Factory(
      Provider<SpeedAnnouncementEngine> announcementEngineProvider,
      Provider<CurrentSpeedLimitAnnouncementEngine> currentSpeedLimitAnnouncementEngineProvider,
      Provider<OverspeedAnnouncementEngine> overspeedAnnouncementEngineProvider,
      Provider<SafetyZoneAnnouncementEngine> safetyZoneAnnouncementEngineProvider,
      Provider<ReleaseAnnouncementEngine> releaseAnnouncementEngineProvider,
      Provider<AudioAnnouncementCoordinator> audioAnnouncementCoordinatorProvider,
      Provider<SpeechEngine> speechEngineProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<DrivingSessionRuntimeStore> runtimeStoreProvider,
      Provider<DriveSessionRepository> repositoryProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider, Provider<Clock> clockProvider,
      Provider<CoroutineScope> ownerScopeProvider) {
    this.announcementEngineProvider = announcementEngineProvider;
    this.currentSpeedLimitAnnouncementEngineProvider = currentSpeedLimitAnnouncementEngineProvider;
    this.overspeedAnnouncementEngineProvider = overspeedAnnouncementEngineProvider;
    this.safetyZoneAnnouncementEngineProvider = safetyZoneAnnouncementEngineProvider;
    this.releaseAnnouncementEngineProvider = releaseAnnouncementEngineProvider;
    this.audioAnnouncementCoordinatorProvider = audioAnnouncementCoordinatorProvider;
    this.speechEngineProvider = speechEngineProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.runtimeStoreProvider = runtimeStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.terminalStoreProvider = terminalStoreProvider;
    this.clockProvider = clockProvider;
    this.ownerScopeProvider = ownerScopeProvider;
  }

  @Override
  public DrivingAnnouncementPipeline get() {
    // The thirteen provider calls run left to right, so an exception from one, for example the
    // clock's, leaves every later provider uncalled and no pipeline is built. Each call may also
    // build new objects, depending on that collaborator's binding.
    return newInstance(announcementEngineProvider.get(), currentSpeedLimitAnnouncementEngineProvider.get(), overspeedAnnouncementEngineProvider.get(), safetyZoneAnnouncementEngineProvider.get(), releaseAnnouncementEngineProvider.get(), audioAnnouncementCoordinatorProvider.get(), speechEngineProvider.get(), userPreferencesRepositoryProvider.get(), runtimeStoreProvider.get(), repositoryProvider.get(), terminalStoreProvider.get(), clockProvider.get(), ownerScopeProvider.get());
  }

  public static DrivingAnnouncementPipeline_Factory create(
      Provider<SpeedAnnouncementEngine> announcementEngineProvider,
      Provider<CurrentSpeedLimitAnnouncementEngine> currentSpeedLimitAnnouncementEngineProvider,
      Provider<OverspeedAnnouncementEngine> overspeedAnnouncementEngineProvider,
      Provider<SafetyZoneAnnouncementEngine> safetyZoneAnnouncementEngineProvider,
      Provider<ReleaseAnnouncementEngine> releaseAnnouncementEngineProvider,
      Provider<AudioAnnouncementCoordinator> audioAnnouncementCoordinatorProvider,
      Provider<SpeechEngine> speechEngineProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<DrivingSessionRuntimeStore> runtimeStoreProvider,
      Provider<DriveSessionRepository> repositoryProvider,
      Provider<DrivingSessionTerminalStore> terminalStoreProvider, Provider<Clock> clockProvider,
      Provider<CoroutineScope> ownerScopeProvider) {
    return new DrivingAnnouncementPipeline_Factory(announcementEngineProvider, currentSpeedLimitAnnouncementEngineProvider, overspeedAnnouncementEngineProvider, safetyZoneAnnouncementEngineProvider, releaseAnnouncementEngineProvider, audioAnnouncementCoordinatorProvider, speechEngineProvider, userPreferencesRepositoryProvider, runtimeStoreProvider, repositoryProvider, terminalStoreProvider, clockProvider, ownerScopeProvider);
  }

  /**
   * Takes ready collaborators and looks nothing up, so it serves callers that already hold all
   * thirteen; get() is a thin wrapper that fills these parameters from the providers in the same
   * order.
   */
  public static DrivingAnnouncementPipeline newInstance(SpeedAnnouncementEngine announcementEngine,
      CurrentSpeedLimitAnnouncementEngine currentSpeedLimitAnnouncementEngine,
      OverspeedAnnouncementEngine overspeedAnnouncementEngine,
      SafetyZoneAnnouncementEngine safetyZoneAnnouncementEngine,
      ReleaseAnnouncementEngine releaseAnnouncementEngine,
      AudioAnnouncementCoordinator audioAnnouncementCoordinator, SpeechEngine speechEngine,
      UserPreferencesRepository userPreferencesRepository, DrivingSessionRuntimeStore runtimeStore,
      DriveSessionRepository repository, DrivingSessionTerminalStore terminalStore, Clock clock,
      CoroutineScope ownerScope) {
    return new DrivingAnnouncementPipeline(announcementEngine, currentSpeedLimitAnnouncementEngine, overspeedAnnouncementEngine, safetyZoneAnnouncementEngine, releaseAnnouncementEngine, audioAnnouncementCoordinator, speechEngine, userPreferencesRepository, runtimeStore, repository, terminalStore, clock, ownerScope);
  }
}
