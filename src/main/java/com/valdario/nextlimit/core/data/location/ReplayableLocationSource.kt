/*
 * Merges the live platform location source and a debug-only replay of an imported GPS trace into
 * one set of location, failure and quality flows, plus an observable replay state. start and stop
 * switch whichever mode is selected on or off, while importDocument, play, pause, restart and
 * useLiveGps change the mode and the playback position. All of this mutable state is changed under
 * a single mutex. The running mode owns one coroutine scope, and every mode change cancels that
 * scope before another is created. A replay walks the parsed events from currentEventIndex and
 * waits between them for the recorded offset gaps, scaled by the playback speed.
 */
package com.valdario.nextlimit.core.data.location

import com.valdario.nextlimit.core.data.BuildConfig
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.GpsReplayController
import com.valdario.nextlimit.core.domain.LocationQualityEvaluator
import com.valdario.nextlimit.core.domain.LocationSource
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.GpsReplayPlaybackSpeed
import com.valdario.nextlimit.core.model.GpsReplayState
import com.valdario.nextlimit.core.model.GpsReplayStatus
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.VehicleLocation
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ReplayableLocationSource @Inject constructor(
    private val liveSource: AndroidLocationSource,
    private val documentReader: AndroidTraceDocumentReader,
    private val clock: Clock,
    private val dispatchers: DispatcherProvider,
) : LocationSource, GpsReplayController {
    private val mutex = Mutex()
    private val qualityEvaluator = LocationQualityEvaluator()
    private var activeScope: CoroutineScope? = null
    private var activeJob: Job? = null
    /**
     * Chooses which feed start() runs. It stays REPLAY after an import until useLiveGps switches
     * it back.
     */
    private var mode = SourceMode.LIVE
    private var started = false
    /**
     * Tracks whether a replay should run once the source is started. It lets play() before start()
     * take effect later, and it is cleared whenever playback ends or is paused.
     */
    private var playRequested = false
    private var events: List<FakeLocationEvent> = emptyList()
    /**
     * Index of the next event to emit. It is kept across pause and stop so a later play resumes
     * where emission stopped.
     */
    private var currentEventIndex = 0

    /**
     * With no replay buffer, values emitted while nobody collects are lost. The extra buffer of 16
     * lets emit go on without suspending until a slow collector falls 16 values behind.
     */
    private val mutableLocations = MutableSharedFlow<VehicleLocation>(extraBufferCapacity = FLOW_BUFFER_CAPACITY)
    override val locations: Flow<VehicleLocation> = mutableLocations.asSharedFlow()

    private val mutableFailures = MutableSharedFlow<DomainError>(extraBufferCapacity = FLOW_BUFFER_CAPACITY)
    override val failures: Flow<DomainError> = mutableFailures.asSharedFlow()

    private val mutableQuality = MutableStateFlow(LocationQuality.UNAVAILABLE)
    override val quality: StateFlow<LocationQuality> = mutableQuality.asStateFlow()

    private val mutableReplayState = MutableStateFlow(GpsReplayState())
    override val state: StateFlow<GpsReplayState> = mutableReplayState.asStateFlow()

    override suspend fun start() {
        mutex.withLock {
            if (started) return@withLock
            if (mode == SourceMode.LIVE) {
                startLiveLocked()
            } else if (playRequested) {
                startReplayLocked()
            }
            // Raised once the source runs, so a live source that failed to start is tried again.
            started = true
        }
    }

    override suspend fun stop() {
        mutex.withLock {
            if (!started) return@withLock
            stopActiveLocked()
            started = false
            mutableQuality.value = LocationQuality.UNAVAILABLE
            // Stopping during playback turns the state to PAUSED and clears the request, so the
            // next start() does not resume the replay by itself.
            if (mode == SourceMode.REPLAY && mutableReplayState.value.status == GpsReplayStatus.PLAYING) {
                playRequested = false
                mutableReplayState.value = mutableReplayState.value.copy(status = GpsReplayStatus.PAUSED)
            }
        }
    }

    override suspend fun importDocument(documentUri: String): Result<Unit> {
        // Outside debug builds the call fails at once, before the document is read.
        if (!BuildConfig.DEBUG) return Result.failure(SecurityException("GPS replay is debug-only"))
        return try {
            val document = documentReader.read(documentUri)
            val trace = GpsTraceParser.parse(document, clock.now())
            // Reading and parsing happen outside the lock. The running feed is only stopped once a
            // valid trace is in hand.
            mutex.withLock {
                stopActiveLocked()
                mode = SourceMode.REPLAY
                events = trace.events
                currentEventIndex = 0
                playRequested = false
                mutableQuality.value = LocationQuality.UNAVAILABLE
                mutableReplayState.value = GpsReplayState(
                    status = GpsReplayStatus.READY,
                    fileName = trace.fileName,
                    eventCount = trace.events.size,
                )
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutex.withLock {
                mutableReplayState.value = mutableReplayState.value.copy(
                    status = GpsReplayStatus.ERROR,
                    error = error.message,
                )
            }
            Result.failure(error)
        }
    }

    override suspend fun play(speed: GpsReplayPlaybackSpeed): Result<Unit> = replayOperation {
        check(events.isNotEmpty()) { "Import a trace first" }
        stopActiveLocked()
        mode = SourceMode.REPLAY
        // After a completed replay the index equals events.size, so play starts again from the
        // first event.
        if (currentEventIndex >= events.size) currentEventIndex = 0
        playRequested = true
        mutableReplayState.value = mutableReplayState.value.copy(
            status = GpsReplayStatus.PLAYING,
            currentEventIndex = currentEventIndex,
            playbackSpeed = speed,
            error = null,
        )
        // If the source is not started, only the request is recorded. start() then launches the
        // replay because playRequested is set.
        if (started) startReplayLocked()
    }

    /**
     * Leaves currentEventIndex untouched, so play continues with the next unsent event.
     */
    override suspend fun pause(): Result<Unit> = replayOperation {
        check(mode == SourceMode.REPLAY) { "No replay selected" }
        stopReplayLocked()
        playRequested = false
        mutableQuality.value = LocationQuality.UNAVAILABLE
        mutableReplayState.value = mutableReplayState.value.copy(status = GpsReplayStatus.PAUSED)
    }

    /**
     * Rewinds without playing. The status becomes READY and a separate play call is needed.
     */
    override suspend fun restart(): Result<Unit> = replayOperation {
        check(events.isNotEmpty()) { "Import a trace first" }
        stopReplayLocked()
        mode = SourceMode.REPLAY
        currentEventIndex = 0
        playRequested = false
        mutableQuality.value = LocationQuality.UNAVAILABLE
        mutableReplayState.value = mutableReplayState.value.copy(
            status = GpsReplayStatus.READY,
            currentEventIndex = 0,
            error = null,
        )
    }

    override suspend fun useLiveGps(): Result<Unit> = replayOperation {
        stopActiveLocked()
        mode = SourceMode.LIVE
        playRequested = false
        mutableReplayState.value = GpsReplayState(status = GpsReplayStatus.LIVE_GPS)
        if (started) startLiveLocked()
    }

    // Runs a replay control action under the mutex; failures are reported through the replay state.
    private suspend fun replayOperation(block: suspend () -> Unit): Result<Unit> {
        if (!BuildConfig.DEBUG) return Result.failure(SecurityException("GPS replay is debug-only"))
        return try {
            // A failed check inside block throws IllegalStateException. The catch below turns it
            // into an ERROR state with the check's message.
            mutex.withLock { block() }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableReplayState.value = mutableReplayState.value.copy(
                status = GpsReplayStatus.ERROR,
                error = error.message,
            )
            Result.failure(error)
        }
    }

    private suspend fun startLiveLocked() {
        // SupervisorJob keeps one failing collector from cancelling its siblings. Cancelling the
        // scope ends all three collectors together.
        val scope = CoroutineScope(SupervisorJob() + dispatchers.default)
        activeScope = scope
        scope.launch { liveSource.locations.collect { mutableLocations.emit(it) } }
        scope.launch { liveSource.failures.collect { mutableFailures.emit(it) } }
        scope.launch { liveSource.quality.collect { mutableQuality.value = it } }
        try {
            liveSource.start()
        } catch (error: Exception) {
            scope.cancel()
            activeScope = null
            throw error
        }
    }

    // Replays events from the current index, waiting out their recorded offsets scaled by the playback speed.
    private fun startReplayLocked() {
        val scope = CoroutineScope(SupervisorJob() + dispatchers.default)
        activeScope = scope
        activeJob = scope.launch {
            // Resuming at index k measures the first wait from event k-1. For offsets 0, 1000 and
            // 3000 ms at index 2 and speed multiplier 2, the wait is (3000 − 1000) / 2 = 1000 ms.
            var previousOffset = events.getOrNull(currentEventIndex - 1)?.offsetMillis ?: 0L
            while (currentEventIndex < events.size) {
                val event = events[currentEventIndex]
                val multiplier = mutableReplayState.value.playbackSpeed.multiplier
                // Offsets that go backwards clamp to a zero wait. The scaled value is rounded to
                // whole milliseconds.
                val delayMillis = ((event.offsetMillis - previousOffset).coerceAtLeast(0L).toDouble() / multiplier).roundToLong()
                delay(delayMillis)
                when (event) {
                    is FakeLocationEvent.Position -> emitReplayPosition(event.location)
                    is FakeLocationEvent.Unavailable -> mutableQuality.value = LocationQuality.UNAVAILABLE
                    is FakeLocationEvent.Failure -> {
                        mutableQuality.value = LocationQuality.UNAVAILABLE
                        mutableFailures.emit(event.error)
                    }
                }
                previousOffset = event.offsetMillis
                // The index moves forward only after the event is emitted. A cancel during delay
                // therefore resends that event on resume.
                currentEventIndex += 1
                mutableReplayState.value = mutableReplayState.value.copy(currentEventIndex = currentEventIndex)
            }
            // Reached only when every event has been emitted. A cancelled job stops at delay or
            // emit and never marks the replay COMPLETED.
            playRequested = false
            mutableQuality.value = LocationQuality.UNAVAILABLE
            mutableReplayState.value = mutableReplayState.value.copy(status = GpsReplayStatus.COMPLETED)
        }
    }

    /**
     * Stamps the recorded fix with the current clock time, so the evaluator judges it as fresh.
     * The location is then emitted carrying the quality that was just computed.
     */
    private suspend fun emitReplayPosition(template: VehicleLocation) {
        val timestamp = clock.now()
        val location = template.copy(timestamp = timestamp)
        val quality = qualityEvaluator.evaluate(location, timestamp)
        mutableQuality.value = quality
        mutableLocations.emit(location.copy(quality = quality))
    }

    private suspend fun stopActiveLocked() {
        // Only a live feed that started successfully is stopped, because a failed start leaves
        // activeScope null. Replay mode has no platform source to stop.
        if (mode == SourceMode.LIVE && activeScope != null) liveSource.stop()
        stopReplayLocked()
    }

    private suspend fun stopReplayLocked() {
        // Joining waits until the replay coroutine has finished. After that it can no longer
        // change the index or the state while the caller goes on under the lock.
        activeJob?.cancelAndJoin()
        activeJob = null
        activeScope?.cancel()
        activeScope = null
    }

    private enum class SourceMode {
        LIVE,
        REPLAY,
    }

    private companion object {
        /**
         * Sets the extra buffer size of both shared flows.
         */
        const val FLOW_BUFFER_CAPACITY = 16
    }
}
