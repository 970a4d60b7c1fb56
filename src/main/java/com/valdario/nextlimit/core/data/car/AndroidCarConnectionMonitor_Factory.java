/*
 * Builds AndroidCarConnectionMonitor objects for Dagger from two providers, one supplying a
 * CarConnectionGatewayFactory and one supplying a DispatcherProvider. create only stores them.
 * Each get reads one value from each, gateway factory first, and passes both to the constructor
 * through newInstance.
 */
package com.valdario.nextlimit.core.data.car;

import com.valdario.nextlimit.core.domain.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidCarConnectionMonitor_Factory implements Factory<AndroidCarConnectionMonitor> {
  private final Provider<CarConnectionGatewayFactory> gatewayFactoryProvider;

  private final Provider<DispatcherProvider> dispatcherProvider;

  private AndroidCarConnectionMonitor_Factory(
      Provider<CarConnectionGatewayFactory> gatewayFactoryProvider,
      Provider<DispatcherProvider> dispatcherProvider) {
    this.gatewayFactoryProvider = gatewayFactoryProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public AndroidCarConnectionMonitor get() {
    // Both providers are read on every call, so each get builds a new monitor, and a failure in
    // either provider propagates out of get.
    return newInstance(gatewayFactoryProvider.get(), dispatcherProvider.get());
  }

  public static AndroidCarConnectionMonitor_Factory create(
      Provider<CarConnectionGatewayFactory> gatewayFactoryProvider,
      Provider<DispatcherProvider> dispatcherProvider) {
    return new AndroidCarConnectionMonitor_Factory(gatewayFactoryProvider, dispatcherProvider);
  }

  public static AndroidCarConnectionMonitor newInstance(CarConnectionGatewayFactory gatewayFactory,
      DispatcherProvider dispatcherProvider) {
    return new AndroidCarConnectionMonitor(gatewayFactory, dispatcherProvider);
  }
}
