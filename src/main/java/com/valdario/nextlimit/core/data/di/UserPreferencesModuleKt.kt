/*
 * Declares the single preferences DataStore that holds user settings.
 */
package com.valdario.nextlimit.core.data.di

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

private const val USER_PREFERENCES_DATA_STORE_NAME = "user_preferences"

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this name. Opening a
 * second DataStore on the same file fails at runtime.
 */
internal val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = USER_PREFERENCES_DATA_STORE_NAME,
    corruptionHandler = ReplaceFileCorruptionHandler {
        // An unreadable file is replaced with empty preferences, so reads see no stored values
        // instead of an error.
        emptyPreferences()
    },
)
