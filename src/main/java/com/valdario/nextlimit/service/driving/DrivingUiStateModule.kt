/*
 * Binds the aggregator as the singleton implementation of DrivingSessionUiStateSource, so
 * consumers in the component share one instance.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class DrivingUiStateModule {
    @Binds
    @Singleton
    abstract fun bindUiStateSource(
        aggregator: DrivingSessionUiStateAggregator,
    ): DrivingSessionUiStateSource
}
