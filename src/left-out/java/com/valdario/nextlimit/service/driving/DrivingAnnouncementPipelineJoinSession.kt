/*
 * Waits for the stopped pipeline's session job to finish; a null job returns at once.
 */
package com.valdario.nextlimit.service.driving

private suspend fun DrivingAnnouncementPipeline.StoppedPipeline.joinSessionJob() {
    sessionJob?.join()
}
