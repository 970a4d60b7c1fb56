/*
 * Keeps the drive session's state, its latest speed-limit snapshot and its last announcement in
 * state flows, starting as IDLE with no snapshot and no announcement. Callers read them through
 * read-only views, and every write goes through one shared mutex. A session change asks
 * DriveSessionStateMachine for the next state from the current one, while snapshots and
 * announcements simply replace the stored value.
 */
package com.valdario.nextlimit.core.data.repository

import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.DriveSessionStateMachine
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultDriveSessionRepository : DriveSessionRepository {
    private val stateMachine = DriveSessionStateMachine()
    private val mutex = Mutex()
    private val mutableSessionState = MutableStateFlow(DriveSessionState.IDLE)
    private val mutableLatestSnapshot = MutableStateFlow<SpeedLimitSnapshot?>(null)
    private val mutableLastAnnouncement = MutableStateFlow<Announcement?>(null)

    /**
     * Read-only views, so collectors can observe changes but only this class's suspend methods can
     * write.
     */
    override val sessionState: StateFlow<DriveSessionState> = mutableSessionState.asStateFlow()
    override val latestSnapshot: StateFlow<SpeedLimitSnapshot?> = mutableLatestSnapshot.asStateFlow()
    override val lastAnnouncement: StateFlow<Announcement?> = mutableLastAnnouncement.asStateFlow()

    override suspend fun transitionTo(state: DriveSessionState) {
        // Holding the lock across the read, transition and write means two concurrent calls cannot
        // both start from the same old state and have one result overwrite the other.
        mutex.withLock {
            mutableSessionState.value = stateMachine.transition(mutableSessionState.value, state)
        }
    }

    override suspend fun updateSnapshot(snapshot: SpeedLimitSnapshot) {
        mutex.withLock {
            mutableLatestSnapshot.value = snapshot
        }
    }

    override suspend fun recordAnnouncement(announcement: Announcement) {
        mutex.withLock {
            mutableLastAnnouncement.value = announcement
        }
    }
}
