/*
 * Builds AudioAnnouncementCoordinator objects, pairing an audio focus controller with a speech
 * engine, each taken from its own provider.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.AudioFocusController;
import com.valdario.nextlimit.core.domain.SpeechEngine;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioAnnouncementCoordinator_Factory implements Factory<AudioAnnouncementCoordinator> {
  private final Provider<AudioFocusController> audioFocusControllerProvider;

  private final Provider<SpeechEngine> speechEngineProvider;

  private AudioAnnouncementCoordinator_Factory(
      Provider<AudioFocusController> audioFocusControllerProvider,
      Provider<SpeechEngine> speechEngineProvider) {
    this.audioFocusControllerProvider = audioFocusControllerProvider;
    this.speechEngineProvider = speechEngineProvider;
  }

  @Override
  public AudioAnnouncementCoordinator get() {
    // The providers are asked left to right, focus controller first, each time get() runs. Two
    // coordinators share a controller or an engine only if those bindings return the same object.
    return newInstance(audioFocusControllerProvider.get(), speechEngineProvider.get());
  }

  public static AudioAnnouncementCoordinator_Factory create(
      Provider<AudioFocusController> audioFocusControllerProvider,
      Provider<SpeechEngine> speechEngineProvider) {
    return new AudioAnnouncementCoordinator_Factory(audioFocusControllerProvider, speechEngineProvider);
  }

  public static AudioAnnouncementCoordinator newInstance(AudioFocusController audioFocusController,
      SpeechEngine speechEngine) {
    // Takes both collaborators ready-made and skips the providers entirely, so it is the path for
    // building a coordinator by hand.
    return new AudioAnnouncementCoordinator(audioFocusController, speechEngine);
  }
}
