/*
 * Fetches the gateway's available voices and converts them to domain SpeechVoice models.
 */
package com.valdario.nextlimit.core.data.speech

import com.valdario.nextlimit.core.model.SpeechVoice

private suspend fun loadAvailableVoices(currentGateway: TextToSpeechGateway): List<SpeechVoice> =
    currentGateway.availableVoices().toDomainVoices()
