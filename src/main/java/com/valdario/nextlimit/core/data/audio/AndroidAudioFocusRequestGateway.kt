/*
 * Wraps one AudioFocusRequest, built once from the configuration, so every request() and abandon()
 * passes the same object to AudioManager. Both calls hold operationLock and share the abandoned
 * flag. Once abandon() has run, later requests return REJECTED without reaching AudioManager.
 */
package com.valdario.nextlimit.core.data.audio

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler

internal class AndroidAudioFocusRequestGateway(
    private val audioManager: AudioManager,
    callbackHandler: Handler,
    configuration: AudioFocusConfiguration,
    onFocusChange: (AudioFocusChange) -> Unit,
) : AudioFocusRequestGateway {

    private val operationLock = Any()
    private val request = AudioFocusRequest.Builder(configuration.gain.toAndroidGain())
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(configuration.usage.toAndroidUsage())
                .setContentType(configuration.contentType.toAndroidContentType())
                .build()
        )
        .setAcceptsDelayedFocusGain(configuration.acceptsDelayedFocusGain)
        .setOnAudioFocusChangeListener(
            { focusChange ->
                focusChange.toAudioFocusChange()?.let(onFocusChange)
            },
            callbackHandler
        )
        .build()
    private var abandoned = false

    override fun request(): AudioFocusGatewayResult =
        synchronized(operationLock) {
            if (abandoned) {
                AudioFocusGatewayResult.REJECTED
            } else {
                audioManager.requestAudioFocus(request).toGatewayResult()
            }
        }

    override fun abandon() {
        synchronized(operationLock) {
            // A repeated abandon() returns here, so abandonAudioFocusRequest is called at most
            // once per gateway.
            if (abandoned) return
            abandoned = true
            audioManager.abandonAudioFocusRequest(request)
        }
    }
}
