/*
 * Chooses whether speak appends to or replaces the pending utterances.
 */
package com.valdario.nextlimit.core.data.speech

internal enum class TextToSpeechQueueMode {
    ADD,
    FLUSH,
}
