/*
 * Dagger module that supplies the simulator with a new SpeedAnnouncementEngine built by its
 * no-argument constructor.
 */
package com.valdario.nextlimit.feature.settings.simulator

import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import dagger.Module
import dagger.Provides

/**
 * Debug bindings for the drive simulator's dependencies.
 */
@Module
object DriveSimulatorDebugModule {
    @Provides
    fun provideSimulatorAnnouncementEngine(): SpeedAnnouncementEngine = SpeedAnnouncementEngine()
}
