/*
 * Replays a scripted list of timed location events as a live location source. `start` launches a
 * coroutine that walks the events in offset order and sleeps the scaled gap before each one. It
 * then routes positions, outages and errors into the `locations`, `quality` and `failures`
 * streams. A mutex serializes `start` and `stop`, and `stop` cancels and waits for the replay
 * before resetting quality to unavailable.
 */
package com.valdario.nextlimit.core.data.location

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.LocationQualityEvaluator
import com.valdario.nextlimit.core.domain.LocationSource
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.VehicleLocation
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineDispatcher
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

class FakeLocationSource internal constructor(
    events: List<FakeLocationEvent>,
    private val clock: Clock,
    dispatcherProvider: DispatcherProvider,
    private val playbackSpeed: Double = DEFAULT_PLAYBACK_SPEED,
    private val qualityEvaluator: LocationQualityEvaluator = LocationQualityEvaluator()
) : LocationSource {

    /**
     * Sorting by offset keeps every gap computed in replay non-negative even when the input
     * arrives out of order; `sortedBy` is stable, so equal offsets keep their input order.
     */
    private val events = events.sortedBy { it.offsetMillis }
    private var replayJob: Job? = null
    private var replayScope: CoroutineScope? = null
    private val replayDispatcher: CoroutineDispatcher = dispatcherProvider.default
    private val lifecycleMutex = Mutex()

    /**
     * The extra buffer lets up to 16 values be emitted without suspending while collectors lag;
     * with no collectors, emissions are simply dropped because there is no replay cache.
     */
    private val mutableLocations = MutableSharedFlow<VehicleLocation>(
        extraBufferCapacity = FLOW_BUFFER_CAPACITY,
    )
    override val locations: Flow<VehicleLocation> = mutableLocations.asSharedFlow()

    private val mutableFailures = MutableSharedFlow<DomainError>(
        extraBufferCapacity = FLOW_BUFFER_CAPACITY,
    )
    override val failures: Flow<DomainError> = mutableFailures.asSharedFlow()

    /**
     * Begins unavailable and returns to unavailable on stop, outage and failure events; only
     * positions set other values.
     */
    private val mutableQuality = MutableStateFlow(LocationQuality.UNAVAILABLE)
    override val quality: StateFlow<LocationQuality> = mutableQuality.asStateFlow()

    init {
        require(playbackSpeed.isFinite() && playbackSpeed > 0.0) {
            "playbackSpeed must be finite and greater than zero"
        }
    }

    override suspend fun start() {
        lifecycleMutex.withLock {
            // A running replay makes start a no-op, but a finished one lets start replay the whole
            // script again from the first event.
            if (replayJob?.isActive == true) return@withLock

            val scope = CoroutineScope(SupervisorJob() + replayDispatcher)
            replayScope = scope
            // Cancelling the scope when the job completes means a replay that ran to its end
            // leaves no live scope behind.
            replayJob = scope.launch {
                replay()
            }.also { job ->
                job.invokeOnCompletion { scope.cancel() }
            }
        }
    }

    override suspend fun stop() {
        lifecycleMutex.withLock {
            // Joining before clearing keeps a late emission from the old replay from overwriting
            // the unavailable quality set below.
            replayJob?.cancelAndJoin()
            replayScope?.cancel()
            replayJob = null
            replayScope = null
            mutableQuality.value = LocationQuality.UNAVAILABLE
        }
    }

    private suspend fun replay() {
        // Starting from zero makes the first event wait its full offset; e.g. offsets 500 and 1500
        // at speed 2.0 wait 250 ms, then 500 ms.
        var previousOffsetMillis = 0L
        events.forEach { event ->
            // Wait for the gap between consecutive events, scaled by the playback speed.
            delay(scaledDelayMillis(event.offsetMillis - previousOffsetMillis))
            when (event) {
                is FakeLocationEvent.Position -> emitPosition(event.location)
                is FakeLocationEvent.Unavailable -> {
                    mutableQuality.value = LocationQuality.UNAVAILABLE
                }
                is FakeLocationEvent.Failure -> {
                    mutableQuality.value = LocationQuality.UNAVAILABLE
                    mutableFailures.emit(event.error)
                }
            }
            previousOffsetMillis = event.offsetMillis
        }
    }

    private suspend fun emitPosition(location: VehicleLocation) {
        val evaluatedQuality = qualityEvaluator.evaluate(location, clock.now())
        mutableQuality.value = evaluatedQuality
        // The emitted copy carries the same evaluated quality that was just published on the
        // quality state.
        mutableLocations.emit(location.copy(quality = evaluatedQuality))
    }

    /**
     * Rounds to the nearest millisecond, e.g. 1000 ms at speed 3.0 gives 333 ms; the init check
     * rules out dividing by zero or by a negative speed.
     */
    private fun scaledDelayMillis(deltaMillis: Long): Long =
        (deltaMillis / playbackSpeed).roundToLong()

    companion object {
        fun fromJson(
            json: String,
            clock: Clock,
            dispatcherProvider: DispatcherProvider,
            playbackSpeed: Double = DEFAULT_PLAYBACK_SPEED,
            qualityEvaluator: LocationQualityEvaluator = LocationQualityEvaluator(),
        ): FakeLocationSource {
            // The parser receives the clock's time at creation, not at start.
            val events = FakeLocationFixtureParser.parse(
                json,
                clock.now(),
            )
            return FakeLocationSource(
                events = events,
                clock = clock,
                dispatcherProvider = dispatcherProvider,
                playbackSpeed = playbackSpeed,
                qualityEvaluator = qualityEvaluator,
            )
        }

        private const val DEFAULT_PLAYBACK_SPEED = 1.0
        private const val FLOW_BUFFER_CAPACITY = 16
    }
}
