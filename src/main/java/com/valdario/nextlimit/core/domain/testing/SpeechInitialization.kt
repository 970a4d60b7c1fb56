/*
 * Holds the arguments of one initialize call, as FakeSpeechEngine records them.
 */
package com.valdario.nextlimit.core.domain.testing

data class SpeechInitialization(
    val languageTag: String,
    val speechRate: Double,
    val voiceId: String? = null,
)
