/*
 * Dagger module that only pulls DeveloperDiagnosticsModule into whatever installs it.
 */
package com.valdario.nextlimit.core.data.di;

import dagger.Module;

@Module(
    includes = DeveloperDiagnosticsModule.class
)
public final class HiltWrapper_DeveloperDiagnosticsModule {
}
