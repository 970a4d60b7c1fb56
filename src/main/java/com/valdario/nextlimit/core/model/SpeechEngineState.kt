/*
 * Lists the states a speech engine can be in.
 */
package com.valdario.nextlimit.core.model

enum class SpeechEngineState {
    INITIALIZING,
    READY,
    LANGUAGE_UNAVAILABLE,
    ENGINE_ERROR
}
