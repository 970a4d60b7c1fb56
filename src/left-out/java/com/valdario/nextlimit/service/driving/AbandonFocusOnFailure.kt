/*
 * Abandons audio focus through the coordinator's focus controller, with the call wrapped in
 * catching.
 */
package com.valdario.nextlimit.service.driving

private suspend fun AudioAnnouncementCoordinator.abandonFocusOnFailure() {
    catching { audioFocusController.abandonFocus() }
}
