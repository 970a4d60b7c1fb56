/*
 * Supplies AndroidCarConnectionGatewayFactory objects to Dagger. create stores a Context provider,
 * and each get reads a Context from it and builds a fresh factory through newInstance. Code that
 * already holds a Context can call newInstance directly and skip the provider.
 */
package com.valdario.nextlimit.core.data.car;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidCarConnectionGatewayFactory_Factory implements Factory<AndroidCarConnectionGatewayFactory> {
  private final Provider<Context> contextProvider;

  private AndroidCarConnectionGatewayFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidCarConnectionGatewayFactory get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidCarConnectionGatewayFactory_Factory create(Provider<Context> contextProvider) {
    return new AndroidCarConnectionGatewayFactory_Factory(contextProvider);
  }

  public static AndroidCarConnectionGatewayFactory newInstance(Context context) {
    return new AndroidCarConnectionGatewayFactory(context);
  }
}
