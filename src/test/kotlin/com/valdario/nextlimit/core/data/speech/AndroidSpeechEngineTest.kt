/*
 * Initializes AndroidSpeechEngine over Robolectric's TextToSpeech for fr-FR, once without and once
 * with French available, and checks the resulting engine state.
 */
package com.valdario.nextlimit.core.data.speech

import android.speech.tts.TextToSpeech
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.model.SpeechEngineState
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AndroidSpeechEngineTest {
    /**
     * Every dispatcher is Unconfined, so the engine's work runs inline and initialization can
     * finish within runBlocking.
     */
    private object InlineDispatchers : DispatcherProvider {
        override val main: CoroutineDispatcher = Dispatchers.Unconfined
        override val default: CoroutineDispatcher = Dispatchers.Unconfined
        override val io: CoroutineDispatcher = Dispatchers.Unconfined
    }

    /** Initializes for fr-FR while the platform engine offers [installed]; returns the engine state. */
    private fun stateWith(installed: Locale?): SpeechEngineState = runBlocking {
        // Availability added here stays for the rest of the test, so the case without French has
        // to run first.
        installed?.let(ShadowTextToSpeech::addLanguageAvailability)
        val engine = AndroidSpeechEngine(
            AndroidTextToSpeechGatewayFactory(RuntimeEnvironment.getApplication()),
            InlineDispatchers,
        )
        // Unconfined runs initialize until its first suspension, so the platform engine exists
        // when onInit is called below.
        val initialization = launch(Dispatchers.Unconfined) { engine.initialize("fr-FR", 1.15, null) }
        // Robolectric's engine never reports its start by itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Joined after the init callback so the state read next is the one initialization ended
        // with.
        initialization.join()
        engine.state.value
    }

    @Test
    fun readyOnlyWhenTheLanguageIsAvailable() {
        assertEquals(SpeechEngineState.LANGUAGE_UNAVAILABLE, stateWith(installed = null))
        assertEquals(SpeechEngineState.READY, stateWith(installed = Locale.FRANCE))
    }
}
