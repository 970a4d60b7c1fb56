/*
 * Stands in for a speech engine in tests by recording each call under one shared lock and
 * returning copies of those records. State and events travel through coroutine flows. initialize
 * moves the state through INITIALIZING to a configurable final state, and speak succeeds only
 * while that state is READY. Results for ready speaks come first from a FIFO queue filled by
 * enqueueResult, then from a replaceable default. Each event is stored before it is sent, so
 * emittedEvents also holds events that no collector received.
 */
package com.valdario.nextlimit.core.domain.testing

import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeechEvent
import com.valdario.nextlimit.core.model.SpeechResult
import com.valdario.nextlimit.core.model.SpeechVoice
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Scriptable speech engine fake that records calls and emitted events. */
class FakeSpeechEngine(
    initialState: SpeechEngineState = SpeechEngineState.INITIALIZING,
    private val stateAfterInitialization: SpeechEngineState = SpeechEngineState.READY,
    defaultResult: SpeechResult = SpeechResult.Completed,
    private val availableVoices: List<SpeechVoice> = emptyList(),
) : SpeechEngine {
    /**
     * Guards the recorded lists, the result queue, the fallback result and the stop counter; the
     * state flow is updated outside it.
     */
    private val lock = Any()

    private val mutableState = MutableStateFlow(initialState)
    override val state: StateFlow<SpeechEngineState> = mutableState.asStateFlow()

    /**
     * With no replay, events emitted while nothing collects never reach collectors; up to 16 can
     * buffer ahead of slow collectors before emit suspends.
     */
    private val mutableEvents = MutableSharedFlow<SpeechEvent>(
        replay = 0,
        extraBufferCapacity = EVENT_BUFFER_CAPACITY,
    )
    override val events: Flow<SpeechEvent> = mutableEvents.asSharedFlow()

    private val utteranceSequence = AtomicLong(0)
    private val recordedAnnouncements = mutableListOf<Announcement>()
    private val recordedInitializations = mutableListOf<SpeechInitialization>()
    private val recordedEvents = mutableListOf<SpeechEvent>()
    private val queuedResults = ArrayDeque<SpeechResult>()

    /**
     * Used whenever the queue is empty and never consumed, so it answers every later speak until
     * it is replaced.
     */
    private var fallbackResult: SpeechResult = defaultResult
    private var recordedStopCallCount = 0

    /** Atomic copy of announcements passed to [speak]. */
    val announcements: List<Announcement>
        get() = synchronized(lock) { recordedAnnouncements.toList() }

    /** Atomic copy of initialization calls. */
    val initializations: List<SpeechInitialization>
        get() = synchronized(lock) { recordedInitializations.toList() }

    /** Atomic copy of every event this fake ever emitted. */
    val emittedEvents: List<SpeechEvent>
        get() = synchronized(lock) { recordedEvents.toList() }

    /** Number of [stop] calls so far. */
    val stopCallCount: Int
        get() = synchronized(lock) { recordedStopCallCount }

    override suspend fun initialize(
        languageTag: String,
        speechRate: Double,
        voiceId: String?,
    ) {
        require(languageTag.isNotBlank()) {
            "languageTag must not be blank"
        }
        SpeechEngine.requireValidSpeechRate(speechRate)
        SpeechEngine.requireValidVoiceId(voiceId)

        // The argument checks run before this, so a rejected call changes neither the state nor
        // the recorded initializations.
        mutableState.value = SpeechEngineState.INITIALIZING
        synchronized(lock) {
            recordedInitializations += SpeechInitialization(
                languageTag = languageTag,
                speechRate = speechRate,
                voiceId = voiceId,
            )
        }
        mutableState.value = stateAfterInitialization
    }

    /**
     * Records the announcement and emits its events. When the engine is not
     * ready, a failed result is emitted and returned.
     */
    override suspend fun speak(
        announcement: Announcement,
    ): SpeechResult {
        // Incremented on every call, ready or not, giving the ids fake-speech-1, fake-speech-2 and
        // so on in call order.
        val utteranceId = "fake-speech-${utteranceSequence.incrementAndGet()}"
        synchronized(lock) {
            recordedAnnouncements += announcement
        }

        // A call made while not ready emits only a Failed event, with no Started, and leaves the
        // result queue untouched; for example, a queued Cancelled stays for the next ready call.
        if (state.value != SpeechEngineState.READY) {
            val result = SpeechResult.Failed(DomainError.SpeechUnavailable)
            emitEvent(result.toEvent(utteranceId))
            return result
        }

        val result = nextResult()
        // The Started callback always precedes its terminal callback.
        emitEvent(SpeechEvent.Started(utteranceId))
        emitEvent(result.toEvent(utteranceId))
        return result
    }

    override suspend fun loadAvailableVoices(): List<SpeechVoice> = availableVoices

    /**
     * Only counts the call; it changes neither the state nor the queued results.
     */
    override suspend fun stop() {
        synchronized(lock) {
            recordedStopCallCount++
        }
    }

    fun enqueueResult(result: SpeechResult) {
        synchronized(lock) {
            queuedResults.addLast(result)
        }
    }

    fun setDefaultResult(result: SpeechResult) {
        synchronized(lock) {
            fallbackResult = result
        }
    }

    fun setState(state: SpeechEngineState) {
        mutableState.value = state
    }

    /**
     * Queued results are taken oldest first; for example, after enqueueing Failed and then
     * Cancelled, two speaks return them in that order and a third returns the default.
     */
    private fun nextResult(): SpeechResult = synchronized(lock) {
        queuedResults.removeFirstOrNull() ?: fallbackResult
    }

    private suspend fun emitEvent(event: SpeechEvent) {
        synchronized(lock) {
            recordedEvents += event
        }
        // Emission happens after the lock is released because a suspending call cannot run inside
        // a synchronized block.
        mutableEvents.emit(event)
    }

    private fun SpeechResult.toEvent(utteranceId: String): SpeechEvent = when (this) {
        SpeechResult.Completed -> SpeechEvent.Completed(utteranceId)
        SpeechResult.Cancelled -> SpeechEvent.Cancelled(utteranceId)
        is SpeechResult.Failed -> SpeechEvent.Failed(utteranceId, error)
    }

    private companion object {
        const val EVENT_BUFFER_CAPACITY = 16
    }
}
