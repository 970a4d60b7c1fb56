/*
 * Translates between this package's audio enums and the integer constants of AudioManager and
 * AudioAttributes. Configuration values become request builder arguments. Request results and
 * listener codes come back as enums.
 */
package com.valdario.nextlimit.core.data.audio

import android.media.AudioAttributes
import android.media.AudioManager

internal fun AudioFocusGain.toAndroidGain(): Int =
    when (this) {
        AudioFocusGain.TRANSIENT_MAY_DUCK -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        AudioFocusGain.TRANSIENT -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
    }

internal fun AudioFocusUsage.toAndroidUsage(): Int =
    when (this) {
        AudioFocusUsage.NAVIGATION_GUIDANCE -> AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
    }

internal fun AudioFocusContentType.toAndroidContentType(): Int =
    when (this) {
        AudioFocusContentType.SPEECH -> AudioAttributes.CONTENT_TYPE_SPEECH
    }

/**
 * Any code other than granted or delayed becomes REJECTED, including AUDIOFOCUS_REQUEST_FAILED.
 */
internal fun Int.toGatewayResult(): AudioFocusGatewayResult =
    when (this) {
        AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> AudioFocusGatewayResult.GRANTED
        AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> AudioFocusGatewayResult.DELAYED
        else -> AudioFocusGatewayResult.REJECTED
    }

internal fun Int.toAudioFocusChange(): AudioFocusChange? =
    when (this) {
        AudioManager.AUDIOFOCUS_GAIN -> AudioFocusChange.GAIN
        // All three loss kinds collapse into LOSS, so callers cannot tell a ducking loss from a
        // permanent one. Unlisted codes such as AUDIOFOCUS_GAIN_TRANSIENT map to null.
        AudioManager.AUDIOFOCUS_LOSS,
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
        -> AudioFocusChange.LOSS

        else -> null
    }
