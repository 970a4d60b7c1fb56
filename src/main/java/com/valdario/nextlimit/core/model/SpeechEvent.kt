/*
 * Models the lifecycle notifications of a spoken utterance, each keyed by an utterance id. Every
 * variant checks that id in its init block through one shared private check, and only Failed
 * carries a DomainError.
 */
package com.valdario.nextlimit.core.model

sealed interface SpeechEvent {

    val utteranceId: String

    data class Started(
        override val utteranceId: String,
    ) : SpeechEvent {
        init {
            requireValidUtteranceId(utteranceId)
        }
    }

    data class Completed(
        override val utteranceId: String,
    ) : SpeechEvent {
        init {
            requireValidUtteranceId(utteranceId)
        }
    }

    data class Cancelled(
        override val utteranceId: String,
    ) : SpeechEvent {
        init {
            requireValidUtteranceId(utteranceId)
        }
    }

    data class Failed(
        override val utteranceId: String,
        val error: DomainError,
    ) : SpeechEvent {
        init {
            requireValidUtteranceId(utteranceId)
        }
    }
}

private fun requireValidUtteranceId(utteranceId: String) {
    // isNotBlank rejects both empty and whitespace-only ids.
    require(utteranceId.isNotBlank()) { "utteranceId must not be blank" }
}
