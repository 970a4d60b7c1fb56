/*
 * Adapts the Android TextToSpeech engine to TextToSpeechGateway, with a Hilt-injected factory that
 * builds a new engine on the application context for each create call. Each setter or command
 * turns the engine's status code into a Boolean that is true unless the engine reports ERROR. The
 * engine's asynchronous startup result reaches the caller only through onInitialized.
 */
package com.valdario.nextlimit.core.data.speech

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject

internal class AndroidTextToSpeechGatewayFactory @Inject constructor(
    @ApplicationContext private val context: Context,
) : TextToSpeechGatewayFactory {
    override fun create(onInitialized: (Boolean) -> Unit): TextToSpeechGateway {
        return AndroidTextToSpeechGateway(context, onInitialized)
    }
}

private class AndroidTextToSpeechGateway(
    context: Context,
    onInitialized: (Boolean) -> Unit,
) : TextToSpeechGateway {
    /**
     * Startup is asynchronous, and onInitialized gets true only for SUCCESS, so any other status
     * reports false.
     */
    private val engine = TextToSpeech(context.applicationContext) { status ->
        onInitialized(status == TextToSpeech.SUCCESS)
    }

    /**
     * onStop drops the interrupted flag, and both onError overloads forward only the id, so the
     * listener never sees an error code.
     */
    override fun setProgressListener(listener: TextToSpeechProgressListener): Boolean {
        return engine.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) = listener.onStart(utteranceId)

                override fun onDone(utteranceId: String) = listener.onDone(utteranceId)

                override fun onStop(utteranceId: String, interrupted: Boolean) = listener.onStop(utteranceId)

                override fun onError(utteranceId: String) = listener.onError(utteranceId)

                override fun onError(utteranceId: String, errorCode: Int) = listener.onError(utteranceId)
            },
        ) != TextToSpeech.ERROR
    }

    /**
     * setLanguage returns zero or more for a language, country or variant match and a negative
     * code for missing data or no support, so any match counts as success.
     */
    override fun setLanguage(locale: Locale): Boolean {
        return engine.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE
    }

    /**
     * A null voice set gives an empty list, and null features count as none. A voice is installed
     * unless it carries KEY_FEATURE_NOT_INSTALLED.
     */
    override fun availableVoices(): List<TextToSpeechVoice> {
        return engine.voices.orEmpty().map { voice ->
            TextToSpeechVoice(
                id = voice.name,
                locale = voice.locale,
                requiresNetwork = voice.isNetworkConnectionRequired,
                installed = voice.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED).not(),
            )
        }
    }

    override fun setVoice(voiceId: String): Boolean {
        // Looks the id up by name among the engine's current voices and returns false without
        // calling setVoice when nothing matches.
        val voice = engine.voices.orEmpty().firstOrNull { it.name == voiceId } ?: return false
        return engine.setVoice(voice) != TextToSpeech.ERROR
    }

    override fun setSpeechRate(speechRate: Float): Boolean {
        return engine.setSpeechRate(speechRate) != TextToSpeech.ERROR
    }

    /**
     * Marks output as navigation-guidance speech for the platform's audio handling.
     */
    override fun configureNavigationAudio(): Boolean {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        return engine.setAudioAttributes(attrs) != TextToSpeech.ERROR
    }

    /**
     * utteranceId is the id that the progress listener later reports back.
     */
    override fun speak(text: String, utteranceId: String, queueMode: TextToSpeechQueueMode): Boolean {
        return engine.speak(
            text,
            queueMode.toAndroidQueueMode(),
            Bundle.EMPTY,
            utteranceId,
        ) != TextToSpeech.ERROR
    }

    override fun stop(): Boolean = engine.stop() != TextToSpeech.ERROR

    override fun shutdown() = engine.shutdown()
}
