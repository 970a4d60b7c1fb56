/*
 * Dagger module whose sole content is including RoadDataModule's bindings.
 */
package com.valdario.nextlimit.core.data.di;

import dagger.Module;

@Module(
    includes = RoadDataModule.class
)
public final class HiltWrapper_RoadDataModule {
}
