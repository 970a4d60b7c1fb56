package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.LocationSourceException
import com.valdario.nextlimit.core.domain.PermissionManager
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.LocationPermissionStatus
import com.valdario.nextlimit.core.model.LocationQuality

import java.io.IOException
import java.time.Duration
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal val DEFAULT_MUTE_DURATION: Duration = Duration.ofMinutes(DEFAULT_MUTE_MINUTES)

/**
 * Returns null when there is no session job; peers exclude the caller so it never joins itself.
 */
internal fun Job?.createJoinPlan(
    callerJob: Job?,
): SessionJoinPlan? {
    val root = this ?: return null
    val children = root.children.toList()
    // Identity comparison decides whether the caller is the root or one of its direct children.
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

/**
 * Each step is bounded by the stop timeout; expected failures are recorded and mapped to a result
 * instead of thrown.
 */
internal suspend fun DrivingSessionTerminalStore.runCleanupStep(
    context: String,
    operation: suspend () -> Unit,
): CleanupResult {
    return try {
        withTimeout(STOP_OPERATION_TIMEOUT_MILLIS) { operation() }
        CleanupResult.COMPLETED
    } catch (_: TimeoutCancellationException) {
        record(DomainError.Unexpected("${context}_timeout"))
        CleanupResult.FAILURE
    } catch (error: CancellationException) {
        throw error
    } catch (error: LocationSourceException) {
        record(error.error)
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
 * Returns false after recording a write error; cancellation still propagates.
 */
internal suspend fun persistRuntimeValue(
    terminalStore: DrivingSessionTerminalStore,
    operation: suspend () -> Unit,
): Boolean {
    return try {
        operation()
        true
    } catch (error: CancellationException) {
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
 * Used in broad catch blocks so coroutine cancellation is not swallowed.
 */
internal fun Throwable.throwIfCancellation() {
    if (this is CancellationException) throw this
}

/**
 * Security failures map to a permission error; anything unrecognised maps to a generic
 * location-stream error.
 */
internal fun Throwable.toLocationDomainError(): DomainError {
    return when (this) {
        is LocationSourceException -> error
        is SecurityException -> DomainError.PermissionDenied
        else -> DomainError.Unexpected(LOCATION_STREAM_ERROR_CONTEXT)
    }
}

/**
 * STARTING counts as running, so a session being started is treated like a live one.
 */
internal fun DriveSessionState.isRunning(): Boolean =
    this == DriveSessionState.STARTING ||
        this == DriveSessionState.ACTIVE ||
        this == DriveSessionState.DEGRADED

/**
 * Only PRECISE qualifies; approximate permission returns false.
 */
internal fun PermissionManager.hasPreciseLocationPermission(): Boolean {
    return getLocationPermissionStatus(
        supportsLocation = true,
        hasActivitySupport = false,
    ) == LocationPermissionStatus.PRECISE
}

/**
 * POOR and UNAVAILABLE are kept in a separate set; REDUCED is still treated as usable.
 */
internal val USABLE_LOCATION_QUALITIES = setOf(
    LocationQuality.GOOD,
    LocationQuality.REDUCED,
)

internal val INVALID_LOCATION_QUALITIES = setOf(
    LocationQuality.POOR,
    LocationQuality.UNAVAILABLE,
)

private const val START_OPERATION_TIMEOUT_MILLIS = 12_000L

private const val STOP_OPERATION_TIMEOUT_MILLIS = 5_000L

private const val PERMISSION_CHECK_INTERVAL_MILLIS = 5_000L

private const val LOCATION_RETRY_INITIAL_DELAY_MILLIS = 2_000L

private const val LOCATION_RETRY_MAX_DELAY_MILLIS = 30_000L

private const val LOCATION_RETRY_BACKOFF_MULTIPLIER = 2

private const val DEFAULT_MUTE_MINUTES = 15L

private const val PROVIDER_STOP_CONTEXT = "provider_stop"
private const val ANNOUNCEMENT_STOP_CONTEXT = "announcement_stop"
private const val LOCATION_STOP_RETRY_CONTEXT = "location_stop_retry"
private const val SESSION_JOB_STOP_CONTEXT = "session_job_stop"
private const val LOCATION_STOP_CONTEXT = "location_stop"
private const val RUNTIME_STORE_WRITE_CONTEXT = "driving_runtime_store_write"
private const val LOCATION_STREAM_ERROR_CONTEXT = "location_stream"
