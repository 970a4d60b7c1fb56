package com.valdario.nextlimit.core.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.UserPreferences
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Stores [UserPreferences] in a Preferences DataStore through [UserPreferencesMapper].
 */
class DataStoreUserPreferencesRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) : UserPreferencesRepository {

    override val preferences: Flow<UserPreferences> = dataStore.data
        .catch { error ->
            // A read failure maps to the defaults instead of ending the flow; anything other than
            // I/O still ends it.
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map(UserPreferencesMapper::fromPreferences)

    /**
     * The transform runs inside the DataStore transaction, so concurrent updates do not lose each
     * other's changes.
     */
    override suspend fun update(transform: (UserPreferences) -> UserPreferences) {
        dataStore.edit { preferences ->
            val updated = transform(UserPreferencesMapper.fromPreferences(preferences))
            // The voice id is the one key the snapshot leaves out when null, so it is removed first.
            preferences.remove(UserPreferencesKeys.speechVoiceId)
            preferences += UserPreferencesMapper.toPreferences(updated)
        }
    }
}
