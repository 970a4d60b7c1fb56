/*
 * Binds the domain PermissionManager to AndroidPermissionManager, scoped @Singleton so every
 * consumer within the component shares one instance.
 */
package com.valdario.nextlimit.core.data.di

import com.valdario.nextlimit.core.data.permission.AndroidPermissionManager
import com.valdario.nextlimit.core.domain.PermissionManager

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class PermissionModule {
    @Binds
    @Singleton
    abstract fun bindPermissionManager(
        implementation: AndroidPermissionManager,
    ): PermissionManager
}
