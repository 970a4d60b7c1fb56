/*
 * Supplies AndroidSpeechEngine objects to Dagger from a TextToSpeechGatewayFactory and a
 * DispatcherProvider. The factory holds only providers. Each get() resolves both and forwards them
 * through newInstance to the engine constructor, so every call yields a separate engine unless
 * scoping applies elsewhere.
 */
package com.valdario.nextlimit.core.data.speech;

import com.valdario.nextlimit.core.domain.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidSpeechEngine_Factory implements Factory<AndroidSpeechEngine> {
  private final Provider<TextToSpeechGatewayFactory> gatewayFactoryProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  private AndroidSpeechEngine_Factory(Provider<TextToSpeechGatewayFactory> gatewayFactoryProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.gatewayFactoryProvider = gatewayFactoryProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public AndroidSpeechEngine get() {
    // The gateway factory is obtained from its provider each time, so any sharing of that factory
    // between engines depends on how it is provided.
    return newInstance(gatewayFactoryProvider.get(), dispatchersProvider.get());
  }

  public static AndroidSpeechEngine_Factory create(
      Provider<TextToSpeechGatewayFactory> gatewayFactoryProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new AndroidSpeechEngine_Factory(gatewayFactoryProvider, dispatchersProvider);
  }

  public static AndroidSpeechEngine newInstance(TextToSpeechGatewayFactory gatewayFactory,
      DispatcherProvider dispatchers) {
    return new AndroidSpeechEngine(gatewayFactory, dispatchers);
  }
}
