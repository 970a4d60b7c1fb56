/*
 * Passes every argument unchanged to runTransaction and returns its result. The coordinator's
 * transactionMutex is held for the whole call, including any suspension in validateBeforeSpeech
 * and the speech itself.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.AudioBehavior
import kotlinx.coroutines.sync.withLock

// Runs one announcement transaction at a time, serialized by the coordinator's mutex.
internal suspend fun AudioAnnouncementCoordinator.announceInTransaction(
    announcement: Announcement,
    behavior: AudioBehavior,
    submissionGeneration: Long,
    validateBeforeSpeech: suspend () -> Boolean,
    onSpeechStarted: () -> Unit,
): AudioAnnouncementResult = transactionMutex.withLock {
    // A second caller suspends at withLock until this call returns or throws, and withLock
    // releases the lock in both cases.
    runTransaction(
        announcement = announcement,
        behavior = behavior,
        submissionGeneration = submissionGeneration,
        validateBeforeSpeech = validateBeforeSpeech,
        onSpeechStarted = onSpeechStarted,
    )
}
