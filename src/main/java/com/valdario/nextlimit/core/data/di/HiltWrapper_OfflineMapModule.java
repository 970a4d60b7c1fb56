/*
 * Dagger module whose sole content is including OfflineMapModule's bindings.
 */
package com.valdario.nextlimit.core.data.di;

import dagger.Module;

@Module(
    includes = OfflineMapModule.class
)
public final class HiltWrapper_OfflineMapModule {
}
