/*
 * Drives a platform text-to-speech gateway for announcements. initialize creates or reuses a
 * gateway, waits for its init callback, registers the progress listener and applies language,
 * voice, rate and navigation audio, then reports the outcome through state. speak holds
 * speechMutex for the whole utterance, so announcements play one after another. Each utterance
 * registers a PendingSpeech keyed by its id, and whichever path first removes that entry completes
 * it and publishes its event: a progress callback, the timeout, caller cancellation, stop or an
 * engine error. queueGeneration is bumped by initialize, stop and engine errors, so speak calls
 * already waiting on the mutex return Cancelled instead of speaking.
 */
package com.valdario.nextlimit.core.data.speech

import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeechEvent
import com.valdario.nextlimit.core.model.SpeechResult
import com.valdario.nextlimit.core.model.SpeechVoice
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android implementation backed by the platform text-to-speech engine.
 *
 * Gateway operations run on [DispatcherProvider.main]. Speech passes through one queue, and
 * every pending utterance is completed once, keyed by its unique identifier.
 */
@Singleton
public class AndroidSpeechEngine @Inject internal constructor(
    private val gatewayFactory: TextToSpeechGatewayFactory,
    private val dispatchers: DispatcherProvider,
) : SpeechEngine {
    /**
     * Held across initialize and loadAvailableVoices, so two gateways are never being created at
     * the same time.
     */
    private val initializationMutex = Mutex()
    /**
     * Held by speak from the generation check until the result arrives, so only one speak call at
     * a time submits text and waits, even though ADD queue mode is used.
     */
    private val speechMutex = Mutex()
    /**
     * Starts as INITIALIZING; speakSerialized submits text only while this is READY.
     */
    private val mutableState = MutableStateFlow(SpeechEngineState.INITIALIZING)
    /**
     * With no replay and DROP_OLDEST, tryEmit never suspends. Events emitted with no collector are
     * lost, and a slow collector loses the oldest once more than 32 are buffered.
     */
    private val mutableEvents = MutableSharedFlow<SpeechEvent>(
        replay = 0,
        extraBufferCapacity = EVENT_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Removing an entry is the claim to complete it, so each deferred gets exactly one result even
     * when callbacks, timeouts and stop race.
     */
    private val pendingUtterances = ConcurrentHashMap<String, PendingSpeech>()
    private val utteranceCounter = AtomicLong()
    /**
     * speak takes a snapshot of this before waiting for speechMutex; any increment in between
     * cancels that call.
     */
    private val queueGeneration = AtomicLong()

    /**
     * Written only inside main-dispatcher blocks, and only after initialization and listener
     * registration succeeded. Null makes the next initialize or loadAvailableVoices build a new
     * gateway.
     */
    private var gateway: TextToSpeechGateway? = null

    override val state: StateFlow<SpeechEngineState> = mutableState.asStateFlow()
    override val events: Flow<SpeechEvent> = mutableEvents.asSharedFlow()

    /**
     * Callbacks with a null id, or with an id that was already completed, timed out or cancelled,
     * find no entry and are ignored.
     */
    private val progressListener = object : TextToSpeechProgressListener {
        override fun onStart(utteranceId: String?) {
            val pending = pendingUtterances[utteranceId ?: return] ?: return
            // Publishes Started once per utterance even if the engine reports the start more than
            // once.
            if (pending.started.compareAndSet(false, true)) {
                publishEvent(SpeechEvent.Started(utteranceId))
            }
        }

        override fun onDone(utteranceId: String?) {
            completeUtterance(utteranceId ?: return, SpeechResult.Completed)
        }

        override fun onStop(utteranceId: String?) {
            completeUtterance(utteranceId ?: return, SpeechResult.Cancelled)
        }

        override fun onError(utteranceId: String?) {
            completeUtterance(
                utteranceId = utteranceId ?: return,
                result = SpeechResult.Failed(DomainError.SpeechUnavailable),
            )
        }
    }

    /**
     * A blank tag or an invalid rate or voice id throws before any state changes. Runtime failures
     * end in ENGINE_ERROR or LANGUAGE_UNAVAILABLE instead of an exception; caller cancellation is
     * rethrown after the error is reported.
     */
    override suspend fun initialize(languageTag: String, speechRate: Double, voiceId: String?) {
        require(languageTag.isNotBlank()) { "languageTag must not be blank" }
        SpeechEngine.requireValidSpeechRate(speechRate)
        SpeechEngine.requireValidVoiceId(voiceId)

        initializationMutex.withLock {
            try {
                // Bumping first makes any speak call already queued on speechMutex return
                // Cancelled rather than speak under the old configuration.
                queueGeneration.incrementAndGet()
                mutableState.value = SpeechEngineState.INITIALIZING
                // If stopping fails, this shuts the gateway down and throws, and the catch below
                // turns that into ENGINE_ERROR.
                cancelActiveSpeech()

                val currentGateway = gateway ?: createInitializedGateway()
                configureGateway(currentGateway, languageTag, speechRate, voiceId)
            } catch (_: TimeoutCancellationException) {
                reportEngineError()
            } catch (cancellation: CancellationException) {
                reportEngineError()
                throw cancellation
            } catch (_: RuntimeException) {
                reportEngineError()
            }
        }
    }

    /**
     * May build and initialize a gateway without configuring it or changing state; an init timeout
     * or any runtime failure yields an empty list.
     */
    override suspend fun loadAvailableVoices(): List<SpeechVoice> = initializationMutex.withLock {
        try {
            val currentGateway = gateway ?: createInitializedGateway()
            withContext(dispatchers.main) {
                currentGateway.loadVoices()
            }
        } catch (_: TimeoutCancellationException) {
            emptyList()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: RuntimeException) {
            emptyList()
        }
    }

    override suspend fun speak(announcement: Announcement): SpeechResult {
        // The id is made before locking, so a call dropped by the generation check still has an id
        // for its Cancelled event.
        val utteranceId = nextUtteranceId()
        val submissionGeneration = queueGeneration.get()
        return speechMutex.withLock {
            // Example: speak reads generation 4, then stop() makes it 5 while the call waits; once
            // the lock is taken 4 != 5, so nothing is spoken.
            if (submissionGeneration != queueGeneration.get()) {
                publishEvent(SpeechEvent.Cancelled(utteranceId = utteranceId))
                return@withLock SpeechResult.Cancelled
            }
            speakSerialized(announcement, utteranceId)
        }
    }

    private suspend fun speakSerialized(
        announcement: Announcement,
        utteranceId: String,
    ): SpeechResult {
        val pending = withContext(dispatchers.main) {
            val currentGateway = gateway
            val engineIsReady = currentGateway != null &&
                mutableState.value == SpeechEngineState.READY
            if (engineIsReady) {
                val pendingSpeech = PendingSpeech(result = CompletableDeferred())
                // Registered before speak is called, so a callback that arrives at once already
                // finds the entry.
                pendingUtterances[utteranceId] = pendingSpeech
                val accepted = runGatewayOperation {
                    currentGateway?.speak(
                        text = announcement.text,
                        utteranceId = utteranceId,
                        queueMode = TextToSpeechQueueMode.ADD,
                    )
                } ?: false

                // A false return and a thrown runtime exception (null) both land here; the
                // deferred is filled now, so awaiting it returns Failed at once.
                if (!accepted) {
                    completeUtterance(
                        utteranceId = utteranceId,
                        result = SpeechResult.Failed(DomainError.SpeechUnavailable),
                    )
                }
                PendingUtterance(utteranceId, pendingSpeech.result)
            } else {
                // The engine is not READY or has no gateway, so only a Failed event is published
                // and no entry is registered.
                publishFailure(utteranceId)
                null
            }
        } ?: return SpeechResult.Failed(DomainError.SpeechUnavailable)

        return awaitSpeechResult(pending)
    }

    override suspend fun stop() {
        queueGeneration.incrementAndGet()
        withContext(dispatchers.main) {
            val currentGateway = gateway
            // A null gateway counts as stopped. A false return or a thrown exception cancels the
            // pending utterances and then ends in ENGINE_ERROR.
            val stopped = currentGateway == null || runGatewayOperation {
                currentGateway.stop()
            } == true
            cancelPendingUtterances()
            if (!stopped) {
                reportEngineError()
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun createInitializedGateway(): TextToSpeechGateway {
        return withContext(dispatchers.main) {
            // The factory reports readiness through onInitialized; this deferred turns that into a
            // suspending wait of at most 10 s.
            val initialization = CompletableDeferred<Boolean>()
            val createdGateway = gatewayFactory.create(
                onInitialized = { successful -> initialization.complete(successful) },
            )
            try {
                val initialized = withTimeout(INITIALIZATION_TIMEOUT_MILLIS) {
                    initialization.await()
                }
                // A false init result or a rejected listener throws IllegalStateException, which
                // is caught below so the half-built gateway is shut down before the failure
                // propagates.
                check(initialized) { "Text-to-speech initialization failed" }
                check(createdGateway.setProgressListener(progressListener)) {
                    "Text-to-speech listener registration failed"
                }
            } catch (failure: CancellationException) {
                safelyShutdown(createdGateway)
                throw failure
            } catch (failure: RuntimeException) {
                safelyShutdown(createdGateway)
                throw failure
            }
            // Stored only on success, so a failed attempt leaves gateway null.
            gateway = createdGateway
            createdGateway
        }
    }

    private suspend fun configureGateway(
        currentGateway: TextToSpeechGateway,
        languageTag: String,
        speechRate: Double,
        voiceId: String?,
    ) {
        withContext(dispatchers.main) {
            currentGateway.applyConfiguration(
                languageTag = languageTag,
                speechRate = speechRate,
                voiceId = voiceId,
            )
        }
    }

    /**
     * Publishes READY only when the language, the rate and the navigation audio were all
     * accepted; a language the engine cannot speak gives LANGUAGE_UNAVAILABLE.
     */
    private suspend fun TextToSpeechGateway.applyConfiguration(
        languageTag: String,
        speechRate: Double,
        voiceId: String?,
    ) {
        val requestedLocale = Locale.forLanguageTag(languageTag)
        // A voice is picked only if it is installed, its id equals voiceId and its language
        // matches the tag's, ignoring case. Example: tag "de-AT" with an installed voice of that
        // id in de-DE selects de-DE.
        val selectedVoice = availableVoices()
            .firstOrNull { it.installed && it.id == voiceId && it.locale.language.equals(requestedLocale.language, true) }
        val configuredLocale = selectedVoice?.locale ?: requestedLocale
        // A tag with no language part gives a blank language, which is treated the same as a
        // rejected one.
        val languageAccepted = configuredLocale.language.isNotBlank() && setLanguage(configuredLocale)
        if (!languageAccepted) {
            // The gateway stays set, but the rate and navigation audio are not applied.
            mutableState.value = SpeechEngineState.LANGUAGE_UNAVAILABLE
            return
        }
        // A rejected voice falls back to the plain language setting.
        if (selectedVoice != null && !setVoice(selectedVoice.id)) {
            setLanguage(configuredLocale)
        }
        // Both must succeed; if either fails, reportEngineError shuts the gateway down.
        val configured = setSpeechRate(speechRate.toFloat()) &&
            configureNavigationAudio()
        if (configured) {
            mutableState.value = SpeechEngineState.READY
        } else {
            reportEngineError()
        }
    }

    /**
     * Maps the gateway's voices to domain voices.
     */
    private fun TextToSpeechGateway.loadVoices(): List<SpeechVoice> =
        availableVoices().toDomainVoices()

    /**
     * Waits up to 30 s for a callback. If the entry is still present after that, the engine is
     * stopped and the result is Failed.
     */
    private suspend fun awaitSpeechResult(pendingUtterance: PendingUtterance): SpeechResult {
        return try {
            withTimeout(UTTERANCE_TIMEOUT_MILLIS) {
                pendingUtterance.result.await()
            }
        } catch (_: TimeoutCancellationException) {
            // NonCancellable keeps the cleanup running on main even if the caller is cancelled
            // meanwhile.
            withContext(NonCancellable + dispatchers.main) {
                val timedOut = pendingUtterances.remove(pendingUtterance.utteranceId)
                if (timedOut != null) {
                    runGatewayOperation { gateway?.stop() }
                    completeRemovedUtterance(
                        utteranceId = pendingUtterance.utteranceId,
                        pendingSpeech = timedOut,
                        result = SpeechResult.Failed(DomainError.SpeechUnavailable),
                    )
                }
            }
            // If a callback removed the entry first, this returns that callback's result instead
            // of the timeout failure.
            pendingUtterance.result.await()
        } catch (cancellation: CancellationException) {
            // The caller is already cancelled, so without NonCancellable this withContext would
            // throw at once and the engine would never be told to stop.
            withContext(NonCancellable + dispatchers.main) {
                val cancelled = pendingUtterances.remove(pendingUtterance.utteranceId)
                if (cancelled != null) {
                    runGatewayOperation { gateway?.stop() }
                    completeRemovedUtterance(
                        utteranceId = pendingUtterance.utteranceId,
                        pendingSpeech = cancelled,
                        result = SpeechResult.Cancelled,
                    )
                }
            }
            throw cancellation
        }
    }

    /**
     * A failed stop is treated as a broken engine. The gateway is shut down and dropped so
     * initialize builds a fresh one, and a failed shutdown throws.
     */
    private suspend fun cancelActiveSpeech() {
        withContext(dispatchers.main) {
            val currentGateway = gateway
            val stopped = currentGateway == null || runGatewayOperation {
                currentGateway.stop()
            } == true
            cancelPendingUtterances()
            if (!stopped) {
                // Yields true only when shutdown returns without throwing.
                val released = runGatewayOperation {
                    currentGateway?.shutdown()
                    true
                } == true
                gateway = null
                check(released) { "Text-to-speech shutdown failed" }
            }
        }
    }

    private fun cancelPendingUtterances() {
        pendingUtterances.entries.forEach { (utteranceId, pending) ->
            if (pendingUtterances.remove(utteranceId, pending)) {
                completeRemovedUtterance(utteranceId, pending, SpeechResult.Cancelled)
            }
        }
    }

    private fun completeUtterance(utteranceId: String, result: SpeechResult) {
        val pending = pendingUtterances.remove(utteranceId) ?: return
        completeRemovedUtterance(utteranceId, pending, result)
    }

    /**
     * Shared by every completion path, so each removed entry yields one event and one result.
     */
    private fun completeRemovedUtterance(
        utteranceId: String,
        pendingSpeech: PendingSpeech,
        result: SpeechResult,
    ) {
        publishEvent(result.toEvent(utteranceId))
        pendingSpeech.result.complete(result)
    }

    private fun publishFailure(utteranceId: String) {
        publishEvent(SpeechEvent.Failed(utteranceId, DomainError.SpeechUnavailable))
    }

    private fun publishEvent(event: SpeechEvent) {
        mutableEvents.tryEmit(event)
    }

    /**
     * Produces "nextlimit-1", "nextlimit-2" and so on.
     */
    private fun nextUtteranceId(): String = "$UTTERANCE_ID_PREFIX-${utteranceCounter.incrementAndGet()}"

    /**
     * Discards the gateway so the next initialize starts from scratch. NonCancellable lets this
     * finish when it is called from a cancelled initialize.
     */
    private suspend fun reportEngineError() {
        withContext(NonCancellable + dispatchers.main) {
            queueGeneration.incrementAndGet()
            cancelPendingUtterances()
            runGatewayOperation { gateway?.shutdown() }
            gateway = null
            mutableState.value = SpeechEngineState.ENGINE_ERROR
        }
    }

    /**
     * Returns null for a runtime exception. Callers compare the result with true or use ?: false,
     * so a throw counts as failure.
     */
    private inline fun <T> runGatewayOperation(operation: () -> T): T? {
        return try {
            operation()
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * Used on failed initialization; a throwing shutdown must not replace the original failure
     * that is rethrown.
     */
    private fun safelyShutdown(gateway: TextToSpeechGateway) {
        runGatewayOperation { gateway.shutdown() }
    }

    /**
     * started guards the single Started event.
     */
    private data class PendingSpeech(
        val result: CompletableDeferred<SpeechResult>,
        val started: AtomicBoolean = AtomicBoolean(),
    )

    /**
     * Carries the id and deferred out of the main-thread block so they can be awaited after it.
     */
    private data class PendingUtterance(
        val utteranceId: String,
        val result: CompletableDeferred<SpeechResult>,
    )

    private companion object {
        const val EVENT_BUFFER_CAPACITY = 32
        const val INITIALIZATION_TIMEOUT_MILLIS = 10_000L
        /**
         * Counted from when awaitSpeechResult starts waiting, not from when speech starts.
         */
        const val UTTERANCE_TIMEOUT_MILLIS = 30_000L
        const val UTTERANCE_ID_PREFIX = "nextlimit"
    }
}
