/*
 * Exposes user preferences as a Flow and updates them by transforming the current value.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.UserPreferences
import kotlinx.coroutines.flow.Flow

interface UserPreferencesRepository {
    val preferences: Flow<UserPreferences>

    suspend fun update(transform: (UserPreferences) -> UserPreferences)
}
