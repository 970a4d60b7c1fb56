package com.valdario.nextlimit.core.model

/**
 * Describes how the application treats other audio playback.
 */
enum class AudioBehavior {
    /**
     * Other playback keeps going at lower volume rather than stopping.
     */
    DUCK,
    PAUSE_MEDIA,
}
