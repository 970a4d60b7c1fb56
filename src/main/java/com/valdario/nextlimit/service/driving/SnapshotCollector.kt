/*
 * Consumes queued pending snapshots and feeds the ones that are still current to the coordinator's
 * announcement pipeline.
 */
package com.valdario.nextlimit.service.driving

import kotlinx.coroutines.channels.Channel

internal class SnapshotCollector(
    private val snapshotChannel: Channel<DrivingSessionCoordinator.PendingSnapshot>,
    private val coordinator: DrivingSessionCoordinator,
) {
    suspend operator fun invoke() {
        // Suspends while the channel is empty, ends once it is closed and drained, and throws if
        // the channel is cancelled.
        for (pending in snapshotChannel) {
            // Snapshots queued under an older announcement epoch are dropped.
            if (pending.epoch != coordinator.announcementEpoch.get()) continue
            coordinator.announcementPipeline.onSnapshot(pending.snapshot)
        }
    }
}
