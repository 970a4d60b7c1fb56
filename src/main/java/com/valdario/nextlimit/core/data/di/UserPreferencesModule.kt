/*
 * Exposes the preferences DataStore held by the Context extension property. It wraps that
 * DataStore in DataStoreUserPreferencesRepository, so callers only see UserPreferencesRepository.
 */
package com.valdario.nextlimit.core.data.di

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.valdario.nextlimit.core.data.preferences.DataStoreUserPreferencesRepository
import com.valdario.nextlimit.core.domain.UserPreferencesRepository

import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

@Module
object UserPreferencesModule {
    /**
     * Takes the application context, so the DataStore is tied to the process rather than to an
     * Activity.
     */
    @Provides
    @Singleton
    fun provideUserPreferencesDataStore(
        @ApplicationContext context: Context,
    ): DataStore<Preferences> = context.userPreferencesDataStore

    @Provides
    @Singleton
    fun provideUserPreferencesRepository(
        dataStore: DataStore<Preferences>,
    ): UserPreferencesRepository = DataStoreUserPreferencesRepository(dataStore)
}
