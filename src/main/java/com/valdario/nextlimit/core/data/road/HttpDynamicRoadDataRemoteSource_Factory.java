/*
 * Builds HttpDynamicRoadDataRemoteSource objects for Dagger from a RoadDataEndpoint and a
 * DispatcherProvider. The factory keeps both providers and resolves nothing when it is created. On
 * each get() it asks the endpoint provider first, then the dispatcher provider, and passes both
 * values to newInstance, which calls the remote source constructor.
 */
package com.valdario.nextlimit.core.data.road;

import com.valdario.nextlimit.core.domain.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HttpDynamicRoadDataRemoteSource_Factory implements Factory<HttpDynamicRoadDataRemoteSource> {
  private final Provider<RoadDataEndpoint> endpointProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  private HttpDynamicRoadDataRemoteSource_Factory(Provider<RoadDataEndpoint> endpointProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.endpointProvider = endpointProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public HttpDynamicRoadDataRemoteSource get() {
    return newInstance(endpointProvider.get(), dispatchersProvider.get());
  }

  public static HttpDynamicRoadDataRemoteSource_Factory create(
      Provider<RoadDataEndpoint> endpointProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new HttpDynamicRoadDataRemoteSource_Factory(endpointProvider, dispatchersProvider);
  }

  /**
   * Argument order matches the constructor exactly: endpoint first, dispatchers second.
   */
  public static HttpDynamicRoadDataRemoteSource newInstance(RoadDataEndpoint endpoint,
      DispatcherProvider dispatchers) {
    return new HttpDynamicRoadDataRemoteSource(endpoint, dispatchers);
  }
}
