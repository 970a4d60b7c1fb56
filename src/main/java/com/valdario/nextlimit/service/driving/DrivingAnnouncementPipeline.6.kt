package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.domain.VehicleMotion
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.UserPreferences
import javax.inject.Singleton
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DrivingAnnouncementPipeline(
    private val speechEngine: SpeechEngine,
    private val clock: Clock,
    private var preferences: UserPreferences,
) {

    private val stateMutex = Mutex()

    private var active: Boolean = false
    private var generation: Long = 0L
    private var latestMotion: VehicleMotion? = null

    private suspend fun runSpeechRecovery(
        force: Boolean,
        initialDelayMillis: Long,
    ) {
        val maxAttempts = 5
        var delayMs = initialDelayMillis
        for (attempt in 0 until maxAttempts) {
            if (delayMs > 0) {
                delay(delayMs)
            }
            // The active/ready check and the preferences snapshot are taken under the lock, but
            // initialization runs outside it so other state updates are not blocked while speech
            // starts.
            val request = stateMutex.withLock {
                if (
                    !active ||
                    !force && speechEngine.state.value == SpeechEngineState.READY
                ) {
                    // Stops retrying once the pipeline is inactive or, unless forced, the engine
                    // is already READY.
                    return
                }
                preferences
            }
            if (initializeSpeech(request)) {
                return
            }
            delayMs = nextSpeechRetryDelay(attempt, delayMs)
        }
    }

    private fun nextSpeechRetryDelay(
        attempt: Int,
        currentDelayMs: Long,
    ): Long = when {
        // A zero initial delay gives an immediate first try, then retries wait 1s, 2s, 4s, 8s,
        // capped at 16s.
        attempt == 0 && currentDelayMs == 0L -> 1_000L
        else -> (currentDelayMs * 2).coerceAtMost(16_000L)
    }

    /**
     * Returns null unless active, announcements are enabled, the engine is READY and a motion
     * sample exists; the generation lets callers spot a stale input.
     */
    private suspend fun captureDecisionInput(): DecisionInput? = stateMutex.withLock {
        val motion = latestMotion
        val readyToSpeak =
            active &&
                preferences.voiceAnnouncementsEnabled &&
                speechEngine.state.value == SpeechEngineState.READY
        if (!readyToSpeak || motion == null) {
            return@withLock null
        }
        DecisionInput(
            generation = generation,
            motion = motion,
            preferences = preferences,
            capturedAtMillis = clock.now(),
        )
    }
}
