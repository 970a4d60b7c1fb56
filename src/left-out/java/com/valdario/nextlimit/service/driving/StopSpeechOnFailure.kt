/*
 * Stops the coordinator's speech engine, with the call wrapped in catching.
 */
package com.valdario.nextlimit.service.driving

private suspend fun AudioAnnouncementCoordinator.stopSpeechOnFailure() {
    catching { speechEngine.stop() }
}
