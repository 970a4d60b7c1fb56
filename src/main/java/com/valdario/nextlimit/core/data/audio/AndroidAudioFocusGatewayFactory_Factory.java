/*
 * Supplies AndroidAudioFocusGatewayFactory objects to Dagger by taking an Android Context from the
 * held provider on each get and passing it to the constructor through newInstance. create only
 * stores the provider, so no Context is fetched until get is called.
 */
package com.valdario.nextlimit.core.data.audio;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidAudioFocusGatewayFactory_Factory implements Factory<AndroidAudioFocusGatewayFactory> {
  private final Provider<Context> contextProvider;

  private AndroidAudioFocusGatewayFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidAudioFocusGatewayFactory get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidAudioFocusGatewayFactory_Factory create(Provider<Context> contextProvider) {
    return new AndroidAudioFocusGatewayFactory_Factory(contextProvider);
  }

  public static AndroidAudioFocusGatewayFactory newInstance(Context context) {
    return new AndroidAudioFocusGatewayFactory(context);
  }
}
