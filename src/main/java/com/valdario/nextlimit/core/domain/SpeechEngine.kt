/*
 * Defines a speech backend that exposes observable state and events, is configured through
 * initialize with a language, rate and optional voice, and speaks one Announcement per suspending
 * call. The companion holds the defaults and validators that throw IllegalArgumentException on bad
 * input.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeechEvent
import com.valdario.nextlimit.core.model.SpeechResult
import com.valdario.nextlimit.core.model.SpeechVoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface SpeechEngine {
    val state: StateFlow<SpeechEngineState>
    val events: Flow<SpeechEvent>

    suspend fun initialize(
        languageTag: String = DEFAULT_LANGUAGE_TAG,
        speechRate: Double = DEFAULT_SPEECH_RATE,
        voiceId: String? = null
    )

    /**
     * Returns an empty list by default, so implementations without voice listing need not override
     * it.
     */
    suspend fun loadAvailableVoices(): List<SpeechVoice> = emptyList()

    suspend fun speak(announcement: Announcement): SpeechResult

    suspend fun stop()

    companion object {
        const val DEFAULT_LANGUAGE_TAG = "fr-FR"
        const val DEFAULT_SPEECH_RATE = 1.15
        const val MIN_SPEECH_RATE = 0.85
        const val MAX_SPEECH_RATE = 1.20

        // NaN fails isFinite. The bounds are inclusive, so 0.85 and 1.20 pass while 1.25 is
        // rejected.
        fun requireValidSpeechRate(speechRate: Double) {
            require(
                speechRate.isFinite() &&
                    speechRate in MIN_SPEECH_RATE..MAX_SPEECH_RATE
            ) {
                "speechRate must be finite and between $MIN_SPEECH_RATE and $MAX_SPEECH_RATE"
            }
        }

        fun requireValidVoiceId(voiceId: String?) {
            require(voiceId == null || voiceId.isNotBlank()) {
                "voiceId must be null or non-blank"
            }
        }
    }
}
