/*
 * Requested focus duration, mapped to AudioManager transient gain constants by toAndroidGain.
 */
package com.valdario.nextlimit.core.data.audio

internal enum class AudioFocusGain {
    TRANSIENT_MAY_DUCK,
    TRANSIENT,
}
