/*
 * Stops the pipeline's audio announcement coordinator and suspends until that stop call returns.
 */
package com.valdario.nextlimit.service.driving

private suspend fun DrivingAnnouncementPipeline.stopAudioCoordinator() {
    audioAnnouncementCoordinator.stop()
}
