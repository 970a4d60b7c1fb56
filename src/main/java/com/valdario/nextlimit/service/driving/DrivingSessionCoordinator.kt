/*
 * Runs the lifecycle of a drive session under one mutex. It starts the location source, the
 * speed-limit provider and the announcement pipeline within a shared timeout, then launches
 * collectors in a per-session SupervisorJob. Those collectors feed locations, quality, provider
 * health, snapshots and speech states back into this class's update methods. State changes go
 * through DriveSessionStateMachine into the repository, and ACTIVE versus DEGRADED is derived from
 * locationFailed and providerHealth. Snapshots reach announcements through a buffered channel
 * tagged with announcementEpoch. The top-level helpers bound cleanup steps with a timeout and turn
 * storage and location errors into recorded DomainErrors.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.DriveSessionStateMachine
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.domain.LocationSource
import com.valdario.nextlimit.core.domain.LocationSourceException
import com.valdario.nextlimit.core.domain.PermissionManager
import com.valdario.nextlimit.core.domain.SpeedLimitProvider
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.LocationPermissionStatus
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeechEngineState
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.VehicleLocation

import java.io.IOException
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Runs one drive session at a time: the location source, the speed-limit provider and the
 * announcement pipeline are started in that order and stopped in the same order. Every state
 * change and every start or stop runs under sessionMutex; the methods named Locked expect it held.
 */
@Singleton
class DrivingSessionCoordinator @Inject constructor(
    private val repository: DriveSessionRepository,
    private val locationSource: LocationSource,
    private val speedLimitProvider: SpeedLimitProvider,
    private val permissionManager: PermissionManager,
    private val runtimeStore: DrivingSessionRuntimeStore,
    internal val announcementPipeline: DrivingAnnouncementPipeline,
    internal val terminalStore: DrivingSessionTerminalStore,
    private val uiStateSource: DrivingSessionUiStateSource,
    private val clock: Clock,
    @param:DrivingCoordinatorScope private val ownerScope: CoroutineScope,
) {
    /**
     * kotlinx Mutex is not reentrant, so refreshSessionState and failSession, which lock it
     * themselves, must never be called while it is held.
     */
    private val sessionMutex = Mutex()
    /**
     * transitionLocked is the only caller; whatever it returns for the current and target state is
     * what the repository stores.
     */
    private val stateMachine = DriveSessionStateMachine()
    /**
     * Set in startRuntimeLocked and cleared in resetRuntimeStateLocked; as a SupervisorJob, one
     * failing collector does not cancel its siblings.
     */
    private var sessionJob: Job? = null
    /**
     * Null outside a session, so updateSnapshot then still updates the repository but queues
     * nothing for announcement.
     */
    private var snapshotChannel: Channel<PendingSnapshot>? = null
    /**
     * Assigned only when the first location start fails; the retry runs in the session scope, so
     * cancelling sessionJob ends it.
     */
    private var locationRetryJob: Job? = null

    /**
     * Both are read by collectors outside sessionMutex; a location failure keeps the session
     * degraded until a usable fix arrives or the source restarts.
     */
    @Volatile private var providerHealth = ProviderHealth.INITIALIZING
    /**
     * Set by handleLocationFailure and a failed first start; cleared by a new start, a usable
     * quality, a successful retry or resetRuntimeStateLocked.
     */
    @Volatile private var locationFailed = false

    /**
     * Raised on every start, stop and mute, so snapshots queued before one of those are dropped.
     */
    internal val announcementEpoch = AtomicLong(0L)

    val sessionState: StateFlow<DriveSessionState> = repository.sessionState

    val terminalEvent: StateFlow<DrivingSessionTerminalEvent?> = terminalStore.event

    /**
     * The epoch is read when the snapshot is queued, not when it is consumed.
     */
    internal data class PendingSnapshot(
        val epoch: Long,
        val snapshot: SpeedLimitSnapshot,
    )

    /**
     * Refused without precise location; the request is persisted first so that a sticky restart
     * can recover the session.
     */
    internal suspend fun startSession(): DrivingSessionOperationResult = sessionMutex.withLock {
        val state = repository.sessionState.value
        /**
         * STARTING also counts as running, so a second start or recover returns AlreadyRunning
         * with the current state.
         */
        if (state.isRunning()) return@withLock DrivingSessionOperationResult.AlreadyRunning(state)
        if (!permissionManager.hasPreciseLocationPermission()) {
            return@withLock refuseStartLocked(DomainError.PermissionDenied)
        }
        /**
         * A failed write is only recorded through terminalStore; the start goes on regardless.
         */
        persistRuntimeValue(terminalStore) { runtimeStore.setSessionRequested(true) }
        /**
         * The callback receives the state the start ends in, ACTIVE or DEGRADED.
         */
        startRuntimeLocked { DrivingSessionOperationResult.Started(it) }
    }

    /**
     * Restarts a session that was still requested when the process or service went away.
     */
    internal suspend fun recoverIfRequested(): DrivingSessionOperationResult = sessionMutex.withLock {
        val state = repository.sessionState.value
        if (state.isRunning()) return@withLock DrivingSessionOperationResult.AlreadyRunning(state)
        // Suspends until the runtime store emits its first value.
        if (!runtimeStore.state.first().sessionRequested) {
            return@withLock DrivingSessionOperationResult.NothingToRecover
        }
        // Checked after the request flag, so with no stored request the result is NothingToRecover
        // even without permission.
        if (!permissionManager.hasPreciseLocationPermission()) {
            return@withLock refuseStartLocked(DomainError.PermissionDenied)
        }
        startRuntimeLocked { DrivingSessionOperationResult.Recovered(it) }
    }

    internal suspend fun stopSession(): DrivingSessionOperationResult = sessionMutex.withLock {
        // Cleared even when already idle, so a stale request is not recovered by a later
        // recoverIfRequested.
        persistRuntimeValue(terminalStore) { runtimeStore.setSessionRequested(false) }
        // Only IDLE short-circuits; an ERROR session still goes through stopLocked.
        if (repository.sessionState.value == DriveSessionState.IDLE) {
            return@withLock DrivingSessionOperationResult.AlreadyStopped
        }
        stopLocked()
        DrivingSessionOperationResult.Stopped
    }

    /**
     * Stops the running session but keeps the request, so a restarted service recovers it.
     */
    suspend fun release() {
        sessionMutex.withLock {
            // Unlike stopSession, the persisted request flag is left untouched.
            if (repository.sessionState.value != DriveSessionState.IDLE) stopLocked()
        }
    }

    suspend fun muteAnnouncements() {
        // The epoch is an AtomicLong raised outside sessionMutex, so muting never waits for a
        // start or stop in progress.
        announcementEpoch.incrementAndGet()
        persistRuntimeValue(terminalStore) {
            announcementPipeline.muteNow(DEFAULT_MUTE_DURATION)
        }
    }

    /**
     * Used when the service cannot start or run a command: the error is recorded, the request
     * dropped, and a session that is running is torn down.
     */
    suspend fun failSessionStart(error: DomainError) {
        // This check runs without the lock; failSession checks again under it.
        if (repository.sessionState.value.isRunning()) {
            failSession(error)
            return
        }
        // When no session is running, the error is only recorded and the request cleared, with no
        // state change.
        terminalStore.record(error)
        persistRuntimeValue(terminalStore) { runtimeStore.setSessionRequested(false) }
    }

    /**
     * Ends the session with a terminal event. A caller inside the session (a collector) cancels
     * itself with the session, so the cleanup runs non-cancellable and joins only its peers.
     */
    internal suspend fun failSession(error: DomainError) {
        // Captured before locking so the cleanup can tell whether this caller is itself one of the
        // session's coroutines.
        val callerJob = currentCoroutineContext()[Job]
        sessionMutex.withLock {
            // This return leaves failSession itself; after one failure the state is ERROR, so
            // later calls do nothing.
            if (!repository.sessionState.value.isRunning()) return
            terminalStore.record(error)
            persistRuntimeValue(terminalStore) { runtimeStore.setSessionRequested(false) }
            failRuntimeLocked(callerJob)
        }
    }

    internal suspend fun handleLocationFailure(error: DomainError) {
        // Only a permission denial ends the session; any other error just marks location as
        // failed.
        if (error == DomainError.PermissionDenied) {
            failSession(error)
            return
        }
        locationFailed = true
        // Takes sessionMutex, so this must be called from outside it.
        refreshSessionState()
    }

    internal suspend fun updateLocation(location: VehicleLocation) {
        // The pipeline gets the motion before the provider can emit the snapshot it leads to.
        announcementPipeline.onLocation(location)
        speedLimitProvider.onLocation(location)
    }

    internal suspend fun updateLocationQuality(quality: LocationQuality) {
        announcementPipeline.onLocationQuality(quality)
        // POOR or UNAVAILABLE invalidate the pipeline without setting locationFailed; a quality in
        // neither set changes nothing beyond the forward.
        if (quality in INVALID_LOCATION_QUALITIES) {
            announcementPipeline.invalidate()
        } else if (quality in USABLE_LOCATION_QUALITIES && locationFailed) {
            locationFailed = false
            refreshSessionState()
        }
    }

    internal suspend fun updateProviderState(health: ProviderHealth) {
        // Written before the refresh, which reads it under the lock through healthyState.
        providerHealth = health
        refreshSessionState()
    }

    internal suspend fun markProviderDegraded() {
        updateProviderState(ProviderHealth.DEGRADED)
    }

    internal suspend fun updateSnapshot(snapshot: SpeedLimitSnapshot) {
        repository.updateSnapshot(snapshot)
        // trySend never suspends; with the channel full or gone, the snapshot misses announcement
        // but stays in the repository.
        snapshotChannel?.trySend(PendingSnapshot(announcementEpoch.get(), snapshot))
    }

    /**
     * An engine that failed or lacks its language is set up again with backoff; other states need
     * nothing from the session.
     */
    internal suspend fun updateSpeechState(state: SpeechEngineState) {
        if (state == SpeechEngineState.ENGINE_ERROR || state == SpeechEngineState.LANGUAGE_UNAVAILABLE) {
            announcementPipeline.recoverSpeechWithBackoff()
        }
    }

    internal suspend fun stopSourcesInOrder() {
        // Each step is bounded and its errors recorded, so a failing location stop still lets the
        // provider and pipeline stop; the worst case is three 5 s timeouts.
        terminalStore.runCleanupStep(LOCATION_STOP_CONTEXT) { locationSource.stop() }
        terminalStore.runCleanupStep(PROVIDER_STOP_CONTEXT) { speedLimitProvider.stop() }
        terminalStore.runCleanupStep(ANNOUNCEMENT_STOP_CONTEXT) { announcementPipeline.stop() }
    }

    internal suspend fun transitionLocked(target: DriveSessionState) {
        repository.transitionTo(stateMachine.transition(repository.sessionState.value, target))
    }

    /**
     * Runs after teardown; the epoch bump makes anything already queued stale.
     */
    internal fun resetRuntimeStateLocked() {
        sessionJob = null
        snapshotChannel = null
        locationRetryJob = null
        locationFailed = false
        announcementEpoch.incrementAndGet()
    }

    private suspend fun refuseStartLocked(error: DomainError): DrivingSessionOperationResult {
        terminalStore.record(error)
        persistRuntimeValue(terminalStore) { runtimeStore.setSessionRequested(false) }
        return DrivingSessionOperationResult.Failed(error)
    }

    private suspend fun startRuntimeLocked(
        result: (DriveSessionState) -> DrivingSessionOperationResult,
    ): DrivingSessionOperationResult {
        // STARTING is published before any source starts, so isRunning checks see the session as
        // soon as the start begins.
        transitionLocked(DriveSessionState.STARTING)
        announcementEpoch.incrementAndGet()
        locationFailed = false
        // The session job is parented to the owner scope's Job, so cancelling the owner also
        // cancels every session coroutine.
        val job = SupervisorJob(ownerScope.coroutineContext[Job])
        val scope = CoroutineScope(ownerScope.coroutineContext + job)
        sessionJob = job
        val channel = Channel<PendingSnapshot>(Channel.BUFFERED)
        snapshotChannel = channel
        val startError = try {
            // All three starts share one 12 s budget, for example 10 s in the location start
            // leaves 2 s for the other two.
            withTimeout(START_OPERATION_TIMEOUT_MILLIS) {
                startLocationSource(scope)
                speedLimitProvider.start()
                announcementPipeline.start()
            }
            null
        } catch (_: TimeoutCancellationException) {
            DomainError.Unexpected(SESSION_START_CONTEXT)
        } catch (error: CancellationException) {
            // A stop that preempts the start cancels it; the half-started session is undone.
            withContext(NonCancellable) {
                // NonCancellable lets this cleanup suspend even though the calling coroutine is
                // already cancelled.
                stopRuntimeLocked(channel, job)
                transitionLocked(DriveSessionState.STOPPING)
                transitionLocked(DriveSessionState.IDLE)
            }
            // Rethrown so the cancellation keeps propagating; no result is returned.
            throw error
        } catch (error: LocationSourceException) {
            error.error
        } catch (error: IllegalStateException) {
            // These mappings apply whichever of the three starts threw: SecurityException becomes
            // PermissionDenied and the rest Unexpected with the location_stream context.
            error.toLocationDomainError()
        } catch (error: IllegalArgumentException) {
            error.toLocationDomainError()
        } catch (error: SecurityException) {
            error.toLocationDomainError()
        } catch (error: IOException) {
            error.toLocationDomainError()
        }
        if (startError != null) {
            terminalStore.record(startError)
            persistRuntimeValue(terminalStore) { runtimeStore.setSessionRequested(false) }
            // The caller's job is outside the session, so the cleanup waits for the whole session
            // job.
            failRuntimeLocked(currentCoroutineContext()[Job])
            return DrivingSessionOperationResult.Failed(startError)
        }
        // Read once after the provider started, before its health collector takes over.
        providerHealth = speedLimitProvider.health.value
        // Collectors start only after all three starts succeed, so no update arrives during
        // STARTING.
        launchCollectors(scope, channel)
        val state = healthyState()
        transitionLocked(state)
        return result(state)
    }

    /**
     * A source that cannot start for another reason than permission leaves the session degraded
     * and is tried again with backoff.
     */
    private suspend fun startLocationSource(scope: CoroutineScope) {
        try {
            locationSource.start()
        } catch (error: LocationSourceException) {
            // A permission denial escapes to startRuntimeLocked and fails the whole start instead
            // of degrading it.
            if (error.error == DomainError.PermissionDenied) throw error
            locationFailed = true
            locationRetryJob = scope.launch { retryLocationSource() }
        }
    }

    private suspend fun retryLocationSource() {
        // Delays run 2, 4, 8, 16, 30, 30 seconds and so on, doubling until capped at 30 s.
        var delayMillis = LOCATION_RETRY_INITIAL_DELAY_MILLIS
        while (true) {
            delay(delayMillis)
            // The source is stopped before every attempt, so each start begins from a stopped
            // source.
            terminalStore.runCleanupStep(LOCATION_STOP_RETRY_CONTEXT) { locationSource.stop() }
            try {
                locationSource.start()
                locationFailed = false
                refreshSessionState()
                return
            } catch (error: LocationSourceException) {
                if (error.error == DomainError.PermissionDenied) {
                    // This runs inside the session job, so failSession joins only the peers, not
                    // this coroutine.
                    failSession(error.error)
                    return
                }
            }
            delayMillis = (delayMillis * LOCATION_RETRY_BACKOFF_MULTIPLIER)
                .coerceAtMost(LOCATION_RETRY_MAX_DELAY_MILLIS)
        }
    }

    /**
     * Every collector runs in the session job, so cancelling that job ends them all.
     */
    private fun launchCollectors(scope: CoroutineScope, channel: Channel<PendingSnapshot>) {
        // Captured because inside launch and catch lambdas, this refers to the coroutine or flow
        // collector.
        val coordinator = this
        scope.launch {
            locationSource.locations
                .catch { error -> LocationErrorHandler(coordinator)(this, error) }
                .collect(LocationUpdateCollector(coordinator))
        }
        scope.launch { locationSource.failures.collect(LocationFailureCollector(coordinator)) }
        scope.launch { locationSource.quality.collect(LocationQualityCollector(coordinator)) }
        scope.launch { speedLimitProvider.health.collect(ProviderHealthCollector(coordinator)) }
        scope.launch {
            speedLimitProvider.snapshots
                .catch { error -> SnapshotErrorHandler(coordinator)(this, error) }
                .collect(SnapshotUpdateCollector(coordinator))
        }
        // Drains the epoch-tagged channel filled by updateSnapshot.
        scope.launch { SnapshotCollector(channel, coordinator)() }
        scope.launch { announcementPipeline.speechState.collect(SpeechStateCollector(coordinator)) }
        scope.launch {
            // Precise location can be revoked while the session runs; that ends the session.
            while (true) {
                // Polled every 5 s, so a revocation is noticed within about that long.
                delay(PERMISSION_CHECK_INTERVAL_MILLIS)
                if (!permissionManager.hasPreciseLocationPermission()) {
                    failSession(DomainError.PermissionDenied)
                    return@launch
                }
            }
        }
    }

    private suspend fun stopLocked() {
        // STOPPING is visible while sources and the session job are torn down; IDLE follows only
        // after.
        transitionLocked(DriveSessionState.STOPPING)
        stopRuntimeLocked(snapshotChannel, sessionJob)
        transitionLocked(DriveSessionState.IDLE)
    }

    private suspend fun failRuntimeLocked(callerJob: Job?) {
        // Both are captured before resetRuntimeStateLocked clears the fields.
        val channel = snapshotChannel
        val job = sessionJob
        // ERROR is set before cleanup, so any failSession arriving meanwhile sees a non-running
        // state and returns.
        transitionLocked(DriveSessionState.ERROR)
        val joinPlan = job.createJoinPlan(callerJob)
        withContext(NonCancellable) {
            FailSessionCleanup(channel, job, this@DrivingSessionCoordinator, joinPlan)(this)
        }
        // The state stays ERROR; only the runtime fields are cleared.
        resetRuntimeStateLocked()
    }

    /**
     * Only ACTIVE and DEGRADED move between each other here; other states belong to start and stop.
     */
    private suspend fun refreshSessionState() {
        sessionMutex.withLock {
            val state = repository.sessionState.value
            // During STARTING, STOPPING, IDLE or ERROR the computed health is ignored.
            if (state == DriveSessionState.ACTIVE || state == DriveSessionState.DEGRADED) {
                transitionLocked(healthyState())
            }
        }
    }

    /**
     * Example: provider INITIALIZING with no location failure gives ACTIVE, while provider
     * UNAVAILABLE gives DEGRADED even with a good fix.
     */
    private fun healthyState(): DriveSessionState =
        if (locationFailed ||
            providerHealth == ProviderHealth.DEGRADED ||
            providerHealth == ProviderHealth.UNAVAILABLE
        ) {
            DriveSessionState.DEGRADED
        } else {
            DriveSessionState.ACTIVE
        }
}

/**
 * Fifteen minutes, from DEFAULT_MUTE_MINUTES.
 */
internal val DEFAULT_MUTE_DURATION: Duration = Duration.ofMinutes(DEFAULT_MUTE_MINUTES)

internal fun Job?.createJoinPlan(
    callerJob: Job?,
): SessionJoinPlan? {
    // With no session job there is nothing to join, so the plan is null.
    val root = this ?: return null
    // The children are copied at this moment; coroutines launched later are not in the plan.
    val children = root.children.toList()
    // Only the root itself or one of its direct children counts as inside the session; collectors
    // launched in the session scope are direct children.
    val callerBelongsToSession = callerJob === root || children.any { it === callerJob }
    return SessionJoinPlan(
        root = root,
        peerJobs = children.filterNot { it === callerJob },
        callerBelongsToSession = callerBelongsToSession,
    )
}

internal suspend fun DrivingSessionTerminalStore.joinCancelledSession(
    plan: SessionJoinPlan?,
) {
    plan ?: return
    runCleanupStep(SESSION_JOB_STOP_CONTEXT) {
        // A caller inside the session cannot join the root without waiting on itself.
        if (plan.callerBelongsToSession) {
            plan.peerJobs.forEach { it.join() }
        } else {
            plan.root.join()
        }
    }
}

internal suspend fun DrivingSessionTerminalStore.runCleanupStep(
    context: String,
    operation: suspend () -> Unit,
): CleanupResult {
    return try {
        // Each step gets 5 s; a timeout records an Unexpected error with the context plus
        // _timeout, for example provider_stop_timeout.
        withTimeout(STOP_OPERATION_TIMEOUT_MILLIS) { operation() }
        CleanupResult.COMPLETED
    } catch (_: TimeoutCancellationException) {
        record(DomainError.Unexpected("${context}_timeout"))
        CleanupResult.FAILURE
    } catch (error: CancellationException) {
        throw error
    } catch (error: LocationSourceException) {
        record(error.error)
        // Keeps the location error itself rather than wrapping it as Unexpected.
        CleanupResult.LOCATION_FAILURE
    } catch (_: IllegalArgumentException) {
        record(DomainError.Unexpected(context))
        CleanupResult.FAILURE
    } catch (_: IllegalStateException) {
        record(DomainError.Unexpected(context))
        CleanupResult.FAILURE
    } catch (_: SecurityException) {
        record(DomainError.Unexpected(context))
        CleanupResult.FAILURE
    }
}

/**
 * Returns false after recording the error for the listed exception types; any other exception
 * propagates to the caller.
 */
internal suspend fun persistRuntimeValue(
    terminalStore: DrivingSessionTerminalStore,
    operation: suspend () -> Unit,
): Boolean {
    return try {
        operation()
        true
    } catch (error: CancellationException) {
        // Rethrown so a cancelled caller stops instead of carrying on after a write that never
        // ran.
        throw error
    } catch (_: IOException) {
        terminalStore.record(DomainError.Unexpected(RUNTIME_STORE_WRITE_CONTEXT))
        false
    } catch (_: IllegalStateException) {
        terminalStore.record(DomainError.Unexpected(RUNTIME_STORE_WRITE_CONTEXT))
        false
    } catch (_: SecurityException) {
        terminalStore.record(DomainError.Unexpected(RUNTIME_STORE_WRITE_CONTEXT))
        false
    }
}

/**
 * Lets a catch-all handler rethrow cancellation while handling every other error itself.
 */
internal fun Throwable.throwIfCancellation() {
    if (this is CancellationException) throw this
}

/**
 * Order matters only for LocationSourceException, whose own error is kept; other exceptions become
 * Unexpected with location_stream.
 */
internal fun Throwable.toLocationDomainError(): DomainError {
    return when (this) {
        is LocationSourceException -> error
        is SecurityException -> DomainError.PermissionDenied
        else -> DomainError.Unexpected(LOCATION_STREAM_ERROR_CONTEXT)
    }
}

/**
 * STOPPING, IDLE and ERROR are not running.
 */
internal fun DriveSessionState.isRunning(): Boolean =
    this == DriveSessionState.STARTING ||
        this == DriveSessionState.ACTIVE ||
        this == DriveSessionState.DEGRADED

/**
 * The status is asked with fixed arguments; only PRECISE counts, so approximate location refuses
 * or ends a session.
 */
internal fun PermissionManager.hasPreciseLocationPermission(): Boolean {
    return getLocationPermissionStatus(
        hasRequestedBefore = true,
        shouldShowRationale = false,
    ) == LocationPermissionStatus.PRECISE
}

/**
 * Only these qualities clear locationFailed in updateLocationQuality.
 */
internal val USABLE_LOCATION_QUALITIES = setOf(
    LocationQuality.GOOD,
    LocationQuality.REDUCED,
)

/**
 * These invalidate the announcement pipeline but do not mark location as failed.
 */
internal val INVALID_LOCATION_QUALITIES = setOf(
    LocationQuality.POOR,
    LocationQuality.UNAVAILABLE,
)

/**
 * One budget for all three source starts together.
 */
private const val START_OPERATION_TIMEOUT_MILLIS = 12_000L

/**
 * Per cleanup step, not for a whole stop.
 */
private const val STOP_OPERATION_TIMEOUT_MILLIS = 5_000L

private const val PERMISSION_CHECK_INTERVAL_MILLIS = 5_000L

/**
 * First retry delay; later ones double up to LOCATION_RETRY_MAX_DELAY_MILLIS.
 */
private const val LOCATION_RETRY_INITIAL_DELAY_MILLIS = 2_000L

private const val LOCATION_RETRY_MAX_DELAY_MILLIS = 30_000L

private const val LOCATION_RETRY_BACKOFF_MULTIPLIER = 2

private const val DEFAULT_MUTE_MINUTES = 15L

/**
 * These strings are recorded as DomainError.Unexpected contexts; a timed-out cleanup step gets a
 * _timeout suffix.
 */
private const val PROVIDER_STOP_CONTEXT = "provider_stop"
private const val ANNOUNCEMENT_STOP_CONTEXT = "announcement_stop"
private const val LOCATION_STOP_RETRY_CONTEXT = "location_stop_retry"
private const val SESSION_JOB_STOP_CONTEXT = "session_job_stop"
private const val LOCATION_STOP_CONTEXT = "location_stop"
private const val RUNTIME_STORE_WRITE_CONTEXT = "driving_runtime_store_write"
private const val LOCATION_STREAM_ERROR_CONTEXT = "location_stream"
private const val SESSION_START_CONTEXT = "session_start"
