/*
 * Binds the speech engine and its text-to-speech gateway factory to Android implementations. It
 * also binds DispatcherProvider to DefaultDispatcherProvider for any class that injects it.
 */
package com.valdario.nextlimit.core.data.di

import com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider
import com.valdario.nextlimit.core.data.speech.AndroidSpeechEngine
import com.valdario.nextlimit.core.data.speech.AndroidTextToSpeechGatewayFactory
import com.valdario.nextlimit.core.data.speech.TextToSpeechGatewayFactory
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.SpeechEngine

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class SpeechModule {
    @Binds
    @Singleton
    abstract fun bindDispatcherProvider(
        implementation: DefaultDispatcherProvider,
    ): DispatcherProvider

    @Binds
    @Singleton
    abstract fun bindSpeechEngine(
        implementation: AndroidSpeechEngine,
    ): SpeechEngine

    /**
     * No scope here, so each injection may create a new factory unless the class itself is scoped.
     */
    @Binds
    internal abstract fun bindTtsFactory(
        implementation: AndroidTextToSpeechGatewayFactory,
    ): TextToSpeechGatewayFactory
}
