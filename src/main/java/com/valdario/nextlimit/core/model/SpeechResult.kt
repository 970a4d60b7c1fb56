/*
 * Final outcome of a speech request; only a failure carries a DomainError.
 */
package com.valdario.nextlimit.core.model

sealed interface SpeechResult {

    data object Completed : SpeechResult

    data object Cancelled : SpeechResult

    data class Failed(
        val error: DomainError,
    ) : SpeechResult
}
