/*
 * Stops the coordinator's audio first, then cancels the playback task and suspends until it has
 * completed.
 */
package com.valdario.nextlimit.service.driving

import kotlinx.coroutines.cancelAndJoin

private suspend fun DrivingAnnouncementPipeline.cancelPlayback(playback: DrivingAnnouncementPipeline.ActivePlayback) {
    audioAnnouncementCoordinator.stop()
    playback.task.cancelAndJoin()
}
