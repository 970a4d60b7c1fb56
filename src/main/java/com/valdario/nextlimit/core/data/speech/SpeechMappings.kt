/*
 * Converts data-layer speech types into domain models. A result becomes an event tagged with its
 * utterance id, and raw engine voices become a filtered, deduplicated, ordered list.
 */
package com.valdario.nextlimit.core.data.speech

import com.valdario.nextlimit.core.model.SpeechEvent
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.SpeechResult
import com.valdario.nextlimit.core.model.SpeechVoice

internal fun SpeechResult.toEvent(utteranceId: String): SpeechEvent {
    return when (this) {
        SpeechResult.Completed -> SpeechEvent.Completed(utteranceId)
        SpeechResult.Cancelled -> SpeechEvent.Cancelled(utteranceId)
        is SpeechResult.Failed -> SpeechEvent.Failed(utteranceId, error)
    }
}

internal fun List<TextToSpeechVoice>.toDomainVoices(): List<SpeechVoice> {
    // Drops uninstalled voices and those whose language code SpeechLanguage rejects, then keeps
    // the first voice per id. It sorts by language, then local before network because false sorts
    // first, then by id. For two same-language voices, the offline one comes first.
    return asSequence()
        .filter { it.installed }
        .mapNotNull { voice ->
            val language = SpeechLanguage.fromLanguageCode(voice.locale.language) ?: return@mapNotNull null
            SpeechVoice(
                id = voice.id,
                language = language,
                languageTag = voice.locale.toLanguageTag(),
                requiresNetwork = voice.requiresNetwork,
            )
        }
        .distinctBy { it.id }
        .sortedWith(
            compareBy<SpeechVoice> { it.language }
                .thenBy { it.requiresNetwork }
                .thenBy { it.id },
        )
        .toList()
}
