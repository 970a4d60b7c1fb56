/*
 * Builds AndroidTextToSpeechGatewayFactory objects for Dagger from a single Context provider.
 * create() stores that provider, and get() resolves it and passes the Context through newInstance
 * to the constructor.
 */
package com.valdario.nextlimit.core.data.speech;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidTextToSpeechGatewayFactory_Factory implements Factory<AndroidTextToSpeechGatewayFactory> {
  private final Provider<Context> contextProvider;

  private AndroidTextToSpeechGatewayFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidTextToSpeechGatewayFactory get() {
    // Resolves the Context on each call, so a new gateway factory is made every time get() runs.
    return newInstance(contextProvider.get());
  }

  public static AndroidTextToSpeechGatewayFactory_Factory create(
      Provider<Context> contextProvider) {
    return new AndroidTextToSpeechGatewayFactory_Factory(contextProvider);
  }

  public static AndroidTextToSpeechGatewayFactory newInstance(Context context) {
    return new AndroidTextToSpeechGatewayFactory(context);
  }
}
