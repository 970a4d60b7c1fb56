package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.AudioFocusState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred

// Called when focus is lost: stops the speech and reports whether it had already started.
internal suspend fun AudioAnnouncementCoordinator.stopSpeechOnFocusLoss(
    state: AudioFocusState,
    speech: Deferred<AudioAnnouncementResult>,
    speechStarted: AtomicBoolean,
): AudioAnnouncementResult {
    // Joining first ensures the speech has fully stopped before the result is reported.
    stopAndJoinSpeech(speech)
    // The flag is read after the join, so it reflects whether speech began before stopping.
    return AudioAnnouncementResult.FocusLost(speechStarted.get())
}
