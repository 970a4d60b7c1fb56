/*
 * Settings for one focus request. The defaults describe spoken navigation guidance that accepts
 * delayed gain.
 */
package com.valdario.nextlimit.core.data.audio

internal data class AudioFocusConfiguration(
    val gain: AudioFocusGain,
    val usage: AudioFocusUsage = AudioFocusUsage.NAVIGATION_GUIDANCE,
    val contentType: AudioFocusContentType = AudioFocusContentType.SPEECH,
    val acceptsDelayedFocusGain: Boolean = true,
)
