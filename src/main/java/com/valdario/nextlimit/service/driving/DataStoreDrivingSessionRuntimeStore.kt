/*
 * Keeps the driving session's requested flag and mute deadline in a Preferences DataStore and
 * exposes them as a flow of runtime state. Each setter runs its own atomic edit, and each
 * committed write makes the flow emit a freshly mapped DrivingSessionRuntimeState.
 */
package com.valdario.nextlimit.service.driving

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import java.io.IOException
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class DataStoreDrivingSessionRuntimeStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) : DrivingSessionRuntimeStore {


    override val state: Flow<DrivingSessionRuntimeState> = dataStore.data
        .catch { error ->
            if (error is IOException) {
                // A read IOException becomes empty preferences, so collectors get the defaults
                // (not requested, not muted) instead of failing; other errors still propagate.
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map { preferences -> preferences.toRuntimeState() }

    override suspend fun setSessionRequested(requested: Boolean) {
        dataStore.edit { preferences ->
            preferences[SESSION_REQUESTED] = requested
        }
    }

    override suspend fun setMutedUntil(mutedUntil: Instant?) {
        dataStore.edit { preferences ->
            if (mutedUntil == null) {
                // Removing the key lets the read path map it back to null without a sentinel
                // value.
                preferences.remove(MUTED_UNTIL_EPOCH_MILLIS)
            } else {
                // Epoch milliseconds drop sub-millisecond precision: 12:00:00.0009 reads back as
                // 12:00:00.
                preferences[MUTED_UNTIL_EPOCH_MILLIS] = mutedUntil.toEpochMilli()
            }
        }
    }

    private fun Preferences.toRuntimeState(): DrivingSessionRuntimeState {
        return DrivingSessionRuntimeState(
            sessionRequested = this[SESSION_REQUESTED] ?: false,
            mutedUntil = this[MUTED_UNTIL_EPOCH_MILLIS]?.let { epochMillis ->
                Instant.ofEpochMilli(epochMillis)
            },
        )
    }

    private companion object {
        /**
         * These key names identify saved values on disk, so renaming them loses existing data.
         */
        val SESSION_REQUESTED = booleanPreferencesKey("session_requested")
        val MUTED_UNTIL_EPOCH_MILLIS = longPreferencesKey("muted_until_epoch_millis")
    }
}
