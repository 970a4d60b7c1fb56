/*
 * Pairs each speech language with a locale tag and a short code.
 */
package com.valdario.nextlimit.core.model

enum class SpeechLanguage(
    val languageTag: String,
    val languageCode: String,
) {
    FRENCH(
        languageTag = "fr-FR",
        languageCode = "fr",
    ),
    ENGLISH(
        languageTag = "en-US",
        languageCode = "en",
    );

    companion object {
        /**
         * Matches only the code and ignores case, so "FR" gives FRENCH, while "fr-FR" or an
         * unknown code gives null.
         */
        fun fromLanguageCode(languageCode: String): SpeechLanguage? =
            entries.firstOrNull { entry ->
                entry.languageCode.equals(languageCode, ignoreCase = true)
            }
    }
}
