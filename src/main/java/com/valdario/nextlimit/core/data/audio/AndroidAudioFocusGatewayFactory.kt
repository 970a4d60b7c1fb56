/*
 * Builds the gateways the controller uses, each backed by the platform AudioManager. One
 * AudioManager and one Handler on the main looper are created per factory and passed to every
 * gateway it creates.
 */
package com.valdario.nextlimit.core.data.audio

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

internal class AndroidAudioFocusGatewayFactory @Inject constructor(
    @ApplicationContext context: Context
) : AudioFocusGatewayFactory {
    /**
     * Construction fails at once if the service cannot be obtained.
     */
    private val audioManager: AudioManager = requireNotNull(
        context.getSystemService(AudioManager::class.java)
    )
    private val callbackHandler = Handler(Looper.getMainLooper())

    /**
     * Each call returns a new gateway, passing the configuration and callback through unchanged.
     */
    override fun create(
        configuration: AudioFocusConfiguration,
        onFocusChange: (AudioFocusChange) -> Unit
    ): AudioFocusRequestGateway = AndroidAudioFocusRequestGateway(
        audioManager = audioManager,
        callbackHandler = callbackHandler,
        configuration = configuration,
        onFocusChange = onFocusChange
    )
}
