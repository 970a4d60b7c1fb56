/*
 * Builds StatefulMapMatcher objects, each given a RoadSegmentStore taken from a provider.
 */
package com.valdario.nextlimit.provider.osm.matching;

import com.valdario.nextlimit.provider.osm.storage.RoadSegmentStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StatefulMapMatcher_Factory implements Factory<StatefulMapMatcher> {
  private final Provider<RoadSegmentStore> storeProvider;

  private StatefulMapMatcher_Factory(Provider<RoadSegmentStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public StatefulMapMatcher get() {
    // The store is fetched here, on each call, not in create(), so every matcher gets whatever
    // instance the provider returns at that moment; whether matchers share one store depends on
    // that binding.
    return newInstance(storeProvider.get());
  }

  public static StatefulMapMatcher_Factory create(Provider<RoadSegmentStore> storeProvider) {
    return new StatefulMapMatcher_Factory(storeProvider);
  }

  public static StatefulMapMatcher newInstance(RoadSegmentStore store) {
    return new StatefulMapMatcher(store);
  }
}
