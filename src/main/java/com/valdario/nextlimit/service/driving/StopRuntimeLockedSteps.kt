/*
 * Tears down a running session: it cancels the snapshot channel and the job, then stops the
 * sources.
 */
package com.valdario.nextlimit.service.driving

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

internal suspend fun DrivingSessionCoordinator.stopRuntimeLocked(
    snapshotChannel: Channel<DrivingSessionCoordinator.PendingSnapshot>?,
    job: Job?,
) {
    snapshotChannel?.cancel()
    job?.cancel()
    stopSourcesInOrder()
    job?.let { runningJob ->
        terminalStore.runCleanupStep("session_job_stop") {
            // Waits for the cancelled job to end before runtime state is reset.
            runningJob.join()
        }
    }
    resetRuntimeStateLocked()
}
