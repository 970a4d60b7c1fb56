/*
 * Describes a selectable voice; construction fails when id or languageTag is blank, including
 * whitespace-only values.
 */
package com.valdario.nextlimit.core.model

data class SpeechVoice(
    val id: String,
    val language: SpeechLanguage,
    val languageTag: String,
    val requiresNetwork: Boolean,
) {
    init {
        require(id.isNotBlank()) { "id must not be blank" }
        require(languageTag.isNotBlank()) { "languageTag must not be blank" }
    }
}
