/*
 * Cancels three coroutine jobs in a fixed order.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.AudioFocusState
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun cancelSpeechJobs(
    focusLoss: Deferred<AudioFocusState>,
    speech: Deferred<AudioAnnouncementResult>,
    speechStartWatcher: Job,
) {
    // Each cancelAndJoin waits for its job to complete before the next job is cancelled.
    focusLoss.cancelAndJoin()
    speech.cancelAndJoin()
    speechStartWatcher.cancelAndJoin()
}
