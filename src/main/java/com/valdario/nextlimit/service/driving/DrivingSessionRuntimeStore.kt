/*
 * Exposes the runtime state as a flow, with suspending setters for the request flag and the mute
 * deadline.
 */
package com.valdario.nextlimit.service.driving

import java.time.Instant

import kotlinx.coroutines.flow.Flow

interface DrivingSessionRuntimeStore {
    val state: Flow<DrivingSessionRuntimeState>

    suspend fun setSessionRequested(requested: Boolean)

    suspend fun setMutedUntil(mutedUntil: Instant?)
}
