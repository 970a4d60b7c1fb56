/*
 * Speaks an announcement only while audio focus is held, racing the speech against the first
 * focus-loss event. A shared speechStarted flag records whether audio began, so either outcome can
 * report it. Whichever finishes first decides the result, and the remaining child coroutines are
 * cancelled before returning.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.SpeechEvent
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

private suspend fun AudioAnnouncementCoordinator.speakWhileFocusIsGranted(
    speechStarted: AtomicBoolean,
    onSpeechStarted: () -> Unit,
    announcement: Announcement,
): AudioAnnouncementResult = coroutineScope {
    // Undispatched start runs the collector up to its first suspension immediately, so it is
    // already collecting before speech begins.
    val speechStartWatcher = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            speechEngine.events.filterIsInstance<SpeechEvent.Started>().first()
            // compareAndSet makes onSpeechStarted fire at most once, since speakWithTimeout
            // receives the same flag.
            if (speechStarted.compareAndSet(false, true)) {
                onSpeechStarted()
            }
        } catch (e: NoSuchElementException) {
            // Flow ended without Started; no-op
        }
    }
    val focusLossDeferred = async(start = CoroutineStart.UNDISPATCHED) {
        audioFocusService.focusEvents.filterIsInstance<AudioFocusEvent.Lost>().first()
    }
    // An undispatched start can already have caught a Lost event; speech is then never started.
    if (focusLossDeferred.isCompleted) {
        // Already lost
        focusLossDeferred.await()
        speechStartWatcher.cancelAndJoin()
        return@coroutineScope AudioAnnouncementResult.FocusLost(speechStarted.get())
    }
    val speechDeferred = async(start = CoroutineStart.UNDISPATCHED) {
        speakWithTimeout(announcement, speechStarted)
    }
    try {
        select {
            focusLossDeferred.onAwait {
                // The engine is stopped before the speaking coroutine is cancelled.
                speechEngine.stop()
                speechDeferred.cancelAndJoin()
                AudioAnnouncementResult.FocusLost(speechStarted.get())
            }
            speechDeferred.onAwait { result ->
                result
            }
        }
    } finally {
        // NonCancellable lets these joins finish even while the scope is being cancelled.
        withContext(NonCancellable) {
            if (!focusLossDeferred.isCompleted) focusLossDeferred.cancelAndJoin()
            if (!speechDeferred.isCompleted) speechDeferred.cancelAndJoin()
            if (!speechStartWatcher.isCompleted) speechStartWatcher.cancelAndJoin()
        }
    }
}
