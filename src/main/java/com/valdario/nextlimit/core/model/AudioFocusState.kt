package com.valdario.nextlimit.core.model

/**
 * High-level state exposed when the app requests Android audio focus.
 */
public enum class AudioFocusState {
    /**
     * No focus request has been made yet.
     */
    IDLE,
    REQUESTING,
    GRANTED,
    LOST,
}
