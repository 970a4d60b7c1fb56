/*
 * Plays a sample announcement through the speech engine so the user can hear their saved voice
 * settings, reporting each outcome through a callback. A run reads the current preferences,
 * initializes the engine, takes ducking audio focus and speaks. It ends with DRIVING_ACTIVE
 * whenever a drive session is found running between these steps. A per-run VoiceTestTransaction
 * records what was acquired, and a non-cancellable cleanup uses it to stop speech and abandon
 * focus.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.domain.AudioFocusController
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.AudioFocusResult
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.SpeechResult
import com.valdario.nextlimit.core.model.UserPreferences

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class SettingsVoiceTestRunner(
    private val speechEngine: SpeechEngine,
    private val audioFocusController: AudioFocusController,
    private val driveSessionRepository: DriveSessionRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val clock: Clock,
) {

    /**
     * IOException, IllegalArgumentException, IllegalStateException and SecurityException become
     * ERROR, other exceptions propagate to the caller, and cleanup runs in every case.
     */
    suspend fun run(reportStatus: (VoiceTestStatus) -> Unit) {
        val transaction = VoiceTestTransaction()

        try {
            runTransaction(transaction, reportStatus)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IOException) {
            reportStatus(VoiceTestStatus.ERROR)
        } catch (exception: IllegalArgumentException) {
            reportStatus(VoiceTestStatus.ERROR)
        } catch (exception: IllegalStateException) {
            reportStatus(VoiceTestStatus.ERROR)
        } catch (exception: SecurityException) {
            reportStatus(VoiceTestStatus.ERROR)
        } finally {
            cleanup(transaction)
        }
    }

    private suspend fun runTransaction(
        transaction: VoiceTestTransaction,
        reportStatus: (VoiceTestStatus) -> Unit,
    ) {
        if (sessionIsRunning()) {
            reportStatus(VoiceTestStatus.DRIVING_ACTIVE)
            return
        }

        // Takes a single snapshot of the preferences, so changes made while the test runs do not
        // affect it.
        val preferences = userPreferencesRepository.preferences.first()
        if (!initializeSpeech(preferences)) {
            reportStatus(VoiceTestStatus.ERROR)
            return
        }

        // Checked again because a drive may have started while initialization was suspended.
        if (sessionIsRunning()) {
            reportStatus(VoiceTestStatus.DRIVING_ACTIVE)
            return
        }

        requestFocusAndSpeak(transaction, preferences.speechLanguage, reportStatus)
    }

    private suspend fun initializeSpeech(preferences: UserPreferences): Boolean {
        speechEngine.initialize(
            preferences.speechLanguage.languageTag,
            preferences.speechRate,
            preferences.speechVoiceId,
        )
        // Success is judged from the engine state after initialize returns, and any state other
        // than READY counts as failure.
        return speechEngine.state.value == SpeechEngineState.READY
    }

    private suspend fun requestFocusAndSpeak(
        transaction: VoiceTestTransaction,
        speechLanguage: SpeechLanguage,
        reportStatus: (VoiceTestStatus) -> Unit,
    ) {
        // Stored before the check so cleanup abandons focus only when it was actually granted.
        transaction.focusGranted = audioFocusController.requestFocus(AudioBehavior.DUCK) == AudioFocusResult.GRANTED
        if (!transaction.focusGranted) {
            reportStatus(VoiceTestStatus.ERROR)
            return
        }

        // A session found here still leaves focus granted, and cleanup releases it.
        if (sessionIsRunning()) {
            reportStatus(VoiceTestStatus.DRIVING_ACTIVE)
            return
        }

        speak(transaction, speechLanguage, reportStatus)
    }

    private suspend fun speak(
        transaction: VoiceTestTransaction,
        speechLanguage: SpeechLanguage,
        reportStatus: (VoiceTestStatus) -> Unit,
    ) {
        reportStatus(VoiceTestStatus.SPEAKING)
        // Set before speaking so that a cancellation or exception during speak makes cleanup stop
        // the engine.
        transaction.speechStarted = true

        val now = clock.now()
        val announcement = Announcement(
            id = "settings-voice-test-${now.toEpochMilli()}",
            text = speechLanguage.voiceTestAnnouncement(),
            createdAt = now,
        )
        val result = speechEngine.speak(announcement)
        // Reached only when speak returns normally, so cleanup skips stop after speech has
        // finished.
        transaction.speechFinished = true

        reportStatus(if (result == SpeechResult.Completed) VoiceTestStatus.SUCCESS else VoiceTestStatus.ERROR)
    }

    // Runs even when the caller has been cancelled, so speech and audio focus are always released.
    private suspend fun cleanup(transaction: VoiceTestTransaction) {
        withContext(NonCancellable) {
            try {
                // The finally block makes sure focus is abandoned even if stopping the engine
                // throws.
                if (transaction.speechStarted && !transaction.speechFinished) {
                    speechEngine.stop()
                }
            } finally {
                if (transaction.focusGranted) {
                    audioFocusController.abandonFocus()
                }
            }
        }
    }

    private fun sessionIsRunning(): Boolean {
        return driveSessionRepository.sessionState.value.isRunning
    }
}
