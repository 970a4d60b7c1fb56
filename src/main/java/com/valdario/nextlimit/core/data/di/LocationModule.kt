/*
 * Exposes the one class ReplayableLocationSource under two interfaces, LocationSource and
 * GpsReplayController. Code that depends on either interface reaches that class.
 */
package com.valdario.nextlimit.core.data.di

import com.valdario.nextlimit.core.data.location.ReplayableLocationSource
import com.valdario.nextlimit.core.domain.GpsReplayController
import com.valdario.nextlimit.core.domain.LocationSource

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class LocationModule {
    @Binds
    @Singleton
    abstract fun bindLocationSource(
        implementation: ReplayableLocationSource,
    ): LocationSource

    @Binds
    @Singleton
    abstract fun bindGpsReplayController(
        implementation: ReplayableLocationSource,
    ): GpsReplayController
}
