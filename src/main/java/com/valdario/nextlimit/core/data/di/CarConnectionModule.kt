/*
 * Binds the domain CarConnectionMonitor to its Android monitor and the gateway factory to its
 * Android factory. Each binding is scoped @Singleton, so the component reuses one instance of
 * each.
 */
package com.valdario.nextlimit.core.data.di

import com.valdario.nextlimit.core.data.car.AndroidCarConnectionGatewayFactory
import com.valdario.nextlimit.core.data.car.AndroidCarConnectionMonitor
import com.valdario.nextlimit.core.data.car.CarConnectionGatewayFactory
import com.valdario.nextlimit.core.domain.CarConnectionMonitor

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class CarConnectionModule {
    /**
     * Every consumer gets the same monitor object for the component's whole lifetime.
     */
    @Binds
    @Singleton
    abstract fun bindCarConnectionMonitor(
        implementation: AndroidCarConnectionMonitor,
    ): CarConnectionMonitor

    @Binds
    @Singleton
    internal abstract fun bindGateway(
        impl: AndroidCarConnectionGatewayFactory,
    ): CarConnectionGatewayFactory
}
