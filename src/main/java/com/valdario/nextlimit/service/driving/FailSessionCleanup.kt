/*
 * Tears down a failed driving session in a fixed order. It cancels the pending snapshot channel
 * and job when given, stops the coordinator's sources and joins the cancelled session through the
 * terminal store. It then moves the state to STOPPING and then to IDLE.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.DriveSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

internal class FailSessionCleanup(
    private val snapshotChannelToCancel: Channel<DrivingSessionCoordinator.PendingSnapshot>?,
    private val jobToCancel: Job?,
    private val coordinator: DrivingSessionCoordinator,
    private val sessionJoinPlan: SessionJoinPlan?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        snapshotChannelToCancel?.cancel()
        jobToCancel?.cancel()
        coordinator.stopSourcesInOrder()
        coordinator.terminalStore.joinCancelledSession(sessionJoinPlan)
        coordinator.transitionLocked(DriveSessionState.STOPPING)
        coordinator.transitionLocked(DriveSessionState.IDLE)
    }
}
