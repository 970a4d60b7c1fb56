/*
 * Builds AndroidAudioFocusController objects for Dagger. get takes an AudioFocusGatewayFactory
 * from the held provider and passes it to newInstance, which calls the constructor. create only
 * wraps a provider, and newInstance alone serves callers that already hold a gateway factory.
 */
package com.valdario.nextlimit.core.data.audio;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidAudioFocusController_Factory implements Factory<AndroidAudioFocusController> {
  private final Provider<AudioFocusGatewayFactory> gatewayFactoryProvider;

  private AndroidAudioFocusController_Factory(
      Provider<AudioFocusGatewayFactory> gatewayFactoryProvider) {
    this.gatewayFactoryProvider = gatewayFactoryProvider;
  }

  @Override
  public AndroidAudioFocusController get() {
    // Each get builds a new controller and queries the provider again.
    return newInstance(gatewayFactoryProvider.get());
  }

  public static AndroidAudioFocusController_Factory create(
      Provider<AudioFocusGatewayFactory> gatewayFactoryProvider) {
    return new AndroidAudioFocusController_Factory(gatewayFactoryProvider);
  }

  public static AndroidAudioFocusController newInstance(AudioFocusGatewayFactory gatewayFactory) {
    return new AndroidAudioFocusController(gatewayFactory);
  }
}
