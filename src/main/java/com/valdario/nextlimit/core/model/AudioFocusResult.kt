package com.valdario.nextlimit.core.model

/**
 * Result of an audio focus request.
 */
enum class AudioFocusResult {
    /**
     * The only two outcomes callers need to handle.
     */
    GRANTED,
    REJECTED,
}
