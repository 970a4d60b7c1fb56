/*
 * Puts the speech engine behind Boolean-returning calls, where false means the engine refused the
 * call. The extension maps the queue mode to the platform constant.
 */
package com.valdario.nextlimit.core.data.speech

import android.speech.tts.TextToSpeech
import java.util.Locale

internal interface TextToSpeechGateway {
    fun setProgressListener(listener: TextToSpeechProgressListener): Boolean

    fun setLanguage(locale: Locale): Boolean

    fun availableVoices(): List<TextToSpeechVoice>

    fun setVoice(voiceId: String): Boolean

    fun setSpeechRate(speechRate: Float): Boolean

    fun configureNavigationAudio(): Boolean

    fun speak(text: String, utteranceId: String, queueMode: TextToSpeechQueueMode): Boolean

    fun stop(): Boolean

    fun shutdown()
}

/**
 * FLUSH drops pending utterances before speaking, while ADD appends to the queue.
 */
internal fun TextToSpeechQueueMode.toAndroidQueueMode(): Int {
    return when (this) {
        TextToSpeechQueueMode.FLUSH -> TextToSpeech.QUEUE_FLUSH
        TextToSpeechQueueMode.ADD -> TextToSpeech.QUEUE_ADD
    }
}
