/*
 * Applies a language, an optional voice and a speech rate to a text-to-speech gateway, then
 * records the outcome in the engine's state. The steps run in order. A refused language stops at
 * LANGUAGE_UNAVAILABLE. After that come voice, rate and navigation audio, ending in READY or an
 * engine error.
 */
package com.valdario.nextlimit.core.data.speech

import com.valdario.nextlimit.core.model.SpeechEngineState
import java.util.Locale

private suspend fun configureGateway(
    languageTag: String,
    currentGateway: TextToSpeechGateway,
    engine: AndroidSpeechEngine,
    speechRate: Double,
    voiceId: String,
) {
    val requestedLocale = Locale.forLanguageTag(languageTag)
    // A voice is used only if it is installed, its id matches, and its language equals the
    // requested one, ignoring case.
    val selectedVoice = currentGateway.availableVoices()
        .firstOrNull { it.installed && it.id == voiceId && it.locale.language.equals(requestedLocale.language, true) }
    val configuredLocale = selectedVoice?.locale ?: requestedLocale
    val languageAccepted = configuredLocale.language.isNotBlank() && currentGateway.setLanguage(configuredLocale)
    if (!languageAccepted) {
        engine.mutableState.value = SpeechEngineState.LANGUAGE_UNAVAILABLE
        return
    }
    // A rejected voice falls back to the plain language setting.
    if (selectedVoice != null && !currentGateway.setVoice(selectedVoice.id)) {
        currentGateway.setLanguage(configuredLocale)
    }
    // Because `&&` short-circuits, a refused speech rate skips the navigation audio setup.
    val configured = currentGateway.setSpeechRate(speechRate.toFloat()) &&
        currentGateway.configureNavigationAudio()
    if (configured) {
        engine.mutableState.value = SpeechEngineState.READY
    } else {
        engine.reportEngineError()
    }
}
