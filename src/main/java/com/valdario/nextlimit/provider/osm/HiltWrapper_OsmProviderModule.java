package com.valdario.nextlimit.provider.osm;

/** Generated wrapper from {@link com.valdario.nextlimit.provider.osm.OsmProviderModule} to be consumed by Hilt. */
@dagger.Module(includes = OsmProviderModule.class)
public final class HiltWrapper_OsmProviderModule {
}
