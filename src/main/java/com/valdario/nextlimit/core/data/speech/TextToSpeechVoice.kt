/*
 * Engine-independent voice description, where installed is false when the voice data is absent.
 */
package com.valdario.nextlimit.core.data.speech

import java.util.Locale

internal data class TextToSpeechVoice(
    val id: String,
    val locale: Locale,
    val requiresNetwork: Boolean,
    val installed: Boolean,
)
