/*
 * Controls replay of an imported GPS track and the switch back to live GPS. Each command reports
 * success or failure through Result, and state streams the replay status.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.GpsReplayPlaybackSpeed
import com.valdario.nextlimit.core.model.GpsReplayState

import kotlinx.coroutines.flow.StateFlow

interface GpsReplayController {
    val state: StateFlow<GpsReplayState>
    suspend fun importDocument(documentUri: String): Result<Unit>
    suspend fun play(speed: GpsReplayPlaybackSpeed = GpsReplayPlaybackSpeed.X1): Result<Unit>
    suspend fun pause(): Result<Unit>
    suspend fun restart(): Result<Unit>
    suspend fun useLiveGps(): Result<Unit>
}
