/*
 * Holds the drive session state, the latest speed-limit snapshot and the last announcement as
 * StateFlows, with a suspend method to change each one. The snapshot and announcement may be null.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import kotlinx.coroutines.flow.StateFlow

interface DriveSessionRepository {
    val sessionState: StateFlow<DriveSessionState>
    val latestSnapshot: StateFlow<SpeedLimitSnapshot?>
    val lastAnnouncement: StateFlow<Announcement?>

    suspend fun transitionTo(state: DriveSessionState)
    suspend fun updateSnapshot(snapshot: SpeedLimitSnapshot)
    suspend fun recordAnnouncement(announcement: Announcement)
}
