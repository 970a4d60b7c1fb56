package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.AudioFocusState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred

// Keeps the speech result only while focus is still granted; otherwise reports focus loss.
internal suspend fun AudioAnnouncementCoordinator.keepResultOrStopSpeech(
    result: AudioAnnouncementResult,
    speech: Deferred<AudioAnnouncementResult>,
    speechStarted: AtomicBoolean,
): AudioAnnouncementResult {
    // Focus may have been lost while speech finished, so the result is checked against the current
    // state.
    if (audioFocusController.focusState.value == AudioFocusState.GRANTED) return result
    // Any state other than GRANTED discards the speech result.
    stopAndJoinSpeech(speech)
    return AudioAnnouncementResult.FocusLost(speechStarted.get())
}
