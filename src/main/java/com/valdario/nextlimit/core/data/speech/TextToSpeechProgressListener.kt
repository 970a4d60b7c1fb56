/*
 * Receives utterance lifecycle callbacks, each keyed by the id that was passed to speak.
 */
package com.valdario.nextlimit.core.data.speech

internal interface TextToSpeechProgressListener {
    fun onStart(utteranceId: String?)
    fun onDone(utteranceId: String?)
    fun onStop(utteranceId: String?)
    fun onError(utteranceId: String?)
}
