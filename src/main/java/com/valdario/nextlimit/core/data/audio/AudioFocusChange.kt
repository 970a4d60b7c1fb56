/*
 * The two focus changes the gateway's listener reports after mapping platform codes.
 */
package com.valdario.nextlimit.core.data.audio

internal enum class AudioFocusChange {
    GAIN,
    LOSS,
}
