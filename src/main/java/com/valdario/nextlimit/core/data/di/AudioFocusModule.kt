/*
 * Tells Dagger which Android classes stand behind the audio focus interfaces. The domain-facing
 * AudioFocusController and the internal gateway factory each get one instance per component.
 */
package com.valdario.nextlimit.core.data.di

import com.valdario.nextlimit.core.data.audio.AndroidAudioFocusController
import com.valdario.nextlimit.core.data.audio.AndroidAudioFocusGatewayFactory
import com.valdario.nextlimit.core.data.audio.AudioFocusGatewayFactory
import com.valdario.nextlimit.core.domain.AudioFocusController

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class AudioFocusModule {
    @Binds
    @Singleton
    abstract fun bindAudioFocusController(
        implementation: AndroidAudioFocusController,
    ): AudioFocusController

    /**
     * Internal, so this binding is visible only inside this Gradle module.
     */
    @Binds
    @Singleton
    internal abstract fun bindFocusGateway(
        implementation: AndroidAudioFocusGatewayFactory,
    ): AudioFocusGatewayFactory
}
