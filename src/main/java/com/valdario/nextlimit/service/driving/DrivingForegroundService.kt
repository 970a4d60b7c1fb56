/*
 * Runs a driving session as a foreground service, turning start, stop, mute and restart intents
 * into coroutines on a main-dispatcher scope. Start, mute and recovery commands run one at a time
 * under a mutex, while a stop cancels and joins the commands pending at that moment before
 * stopping the session within a timeout. Each non-stop command first promotes the service to the
 * foreground, which also starts two observers: one mirrors repository state into the notification,
 * the other waits for a terminal event. finishService is the shared teardown path and tells
 * onDestroy that the coordinator need not be released.
 */
package com.valdario.nextlimit.service.driving

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import dagger.hilt.android.AndroidEntryPoint
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@AndroidEntryPoint
class DrivingForegroundService : Hilt_DrivingForegroundService() {

    @Inject lateinit var coordinator: DrivingSessionCoordinator
    @Inject lateinit var repository: DriveSessionRepository
    @Inject lateinit var notificationManager: DrivingNotificationManager
    @Inject lateinit var terminalStore: DrivingSessionTerminalStore
    @Inject lateinit var dispatcherProvider: DispatcherProvider

    /**
     * A SupervisorJob keeps one failing command from cancelling the other commands and observers
     * in the scope.
     */
    private val serviceJob = SupervisorJob()
    private lateinit var serviceScope: CoroutineScope
    private val commandMutex = Mutex()
    /**
     * Holds every launched command, including stop jobs, so onDestroy can cancel them and a stop
     * can preempt them; iteration is wrapped in synchronized(commandJobs) as a synchronized set
     * requires.
     */
    private val commandJobs: MutableSet<Job> = Collections.synchronizedSet(mutableSetOf())
    private var activeStopJob: Job? = null
    private var isForeground = false
    /**
     * Highest start id seen; stopSelfResult only stops for the newest id, e.g. START id 1 then
     * MUTE id 2 must finish with 2, since stopSelfResult(1) returns false and keeps the service
     * alive.
     */
    internal var latestStartId = 0
    private var notificationJob: Job? = null
    /**
     * True after a successful promotion and false after finishService, so onDestroy releases the
     * coordinator only when the service ends without passing through finishService.
     */
    private var releaseOnDestroy = true
    private var terminalJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Created here rather than at construction because the injected fields are only set once
        // super.onCreate has run.
        serviceScope = CoroutineScope(serviceJob + dispatcherProvider.main)
        notificationManager.createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // maxOf keeps the value from going backwards if ids reach this method out of order.
        latestStartId = maxOf(latestStartId, startId)
        when (intent?.action) {
            "com.valdario.nextlimit.service.driving.action.START" ->
                submitCommand(startId) { startSession(startId) }
            "com.valdario.nextlimit.service.driving.action.STOP" -> {
                submitStopCommand(startId)
                // Not sticky, so the system does not restart the service after an explicit stop.
                return START_NOT_STICKY
            }
            "com.valdario.nextlimit.service.driving.action.MUTE_15_MIN" ->
                submitCommand(startId) { muteAnnouncements(startId) }
            // A sticky service restarted by the system receives a null intent, which is treated as
            // a request to recover the previous session.
            null -> submitCommand(startId) { recoverSession(startId) }
            else -> {
                // Unknown actions only ask the system to stop for this start id.
                stopSelfResult(startId)
                return START_NOT_STICKY
            }
        }
        // Sticky so that after process death the system restarts the service with a null intent,
        // leading to recoverSession.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        notificationJob?.cancel()
        terminalJob?.cancel()
        synchronized(commandJobs) {
            commandJobs.forEach(Job::cancel)
            commandJobs.clear()
        }
        // The release runs in a coroutine that cancels the scope only after release returns, so
        // the release is not cut off by that cancellation.
        if (releaseOnDestroy) {
            serviceScope.launch {
                try {
                    coordinator.release()
                } catch (_: IllegalStateException) {
                    terminalStore.record(DomainError.Unexpected(SERVICE_RELEASE_ERROR_CONTEXT))
                } catch (_: IllegalArgumentException) {
                    terminalStore.record(DomainError.Unexpected(SERVICE_RELEASE_ERROR_CONTEXT))
                } catch (_: SecurityException) {
                    terminalStore.record(DomainError.Unexpected(SERVICE_RELEASE_ERROR_CONTEXT))
                }
                serviceScope.cancel()
            }
        } else {
            serviceScope.cancel()
        }
        super.onDestroy()
    }

    private fun submitCommand(startId: Int, command: suspend () -> Unit) {
        lateinit var job: Job
        // Lazy start lets the job be added to commandJobs and get its completion handler before
        // any of its code runs.
        job = serviceScope.launch(start = CoroutineStart.LAZY) {
            try {
                // The mutex serializes commands in arrival order, so a mute cannot interleave with
                // a start still in progress.
                commandMutex.withLock {
                    command()
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so preemption by a stop and cancellation in onDestroy
                // still end the job.
                throw error
            } catch (_: IOException) {
                failServiceCommand(startId)
            } catch (_: IllegalStateException) {
                failServiceCommand(startId)
            } catch (_: IllegalArgumentException) {
                failServiceCommand(startId)
            } catch (_: SecurityException) {
                failServiceCommand(startId)
            }
        }
        commandJobs += job
        job.invokeOnCompletion { commandJobs -= job }
        job.start()
    }

    private suspend fun failServiceCommand(startId: Int) {
        coordinator.failSessionStart(DomainError.Unexpected(SERVICE_COMMAND_ERROR_CONTEXT))
        finishService(startId)
    }

    private fun submitStopCommand(startId: Int) {
        // A second stop while one is running is ignored; the running stop already finishes with
        // latestStartId.
        if (activeStopJob?.isActive == true) return
        // Snapshot taken now, so commands submitted after this stop are not preempted by it.
        val commandsToPreempt = synchronized(commandJobs) {
            commandJobs.toList()
        }
        lateinit var stopJob: Job
        stopJob = serviceScope.launch(start = CoroutineStart.LAZY) {
            // Cancelling every command first with a reason, then joining them, means stopSession
            // only runs after all preempted commands have ended, even one holding the mutex.
            commandsToPreempt.forEach { job ->
                job.cancel(CancellationException(STOP_PREEMPT_REASON))
            }
            try {
                // The 15 000 ms limit covers the joins and stopSession together; on timeout the
                // error is recorded and the finally block still finishes the service.
                withTimeout(SERVICE_COMMAND_TIMEOUT_MILLIS) {
                    commandsToPreempt.forEach { it.cancelAndJoin() }
                    coordinator.stopSession()
                }
            } catch (_: TimeoutCancellationException) {
                terminalStore.record(DomainError.Unexpected(SERVICE_STOP_TIMEOUT_CONTEXT))
            } finally {
                // E.g. STOP with id 3 while a START with id 4 arrives finishes with 4, so
                // stopSelfResult succeeds.
                finishService(maxOf(startId, latestStartId))
            }
        }
        activeStopJob = stopJob
        commandJobs += stopJob
        stopJob.invokeOnCompletion {
            commandJobs -= stopJob
            // Identity check so a completion that runs after a newer stop job has been stored does
            // not clear it.
            if (activeStopJob === stopJob) {
                activeStopJob = null
            }
        }
        stopJob.start()
    }

    private suspend fun startSession(startId: Int) {
        val foregroundError = promoteToForeground()
        if (foregroundError != null) {
            coordinator.failSessionStart(foregroundError)
            finishService(startId)
            return
        }

        // Only a Failed result ends the service; otherwise it keeps running until a terminal event
        // or a stop.
        val result = coordinator.startSession()
        if (result is DrivingSessionOperationResult.Failed) {
            finishService(startId)
        }
    }

    private suspend fun recoverSession(startId: Int) {
        val foregroundError = promoteToForeground()
        if (foregroundError != null) {
            coordinator.failSessionStart(foregroundError)
            finishService(startId)
            return
        }

        // Nothing to recover or a failed recovery finishes the service; a successful recovery
        // keeps it running.
        when (val result = coordinator.recoverIfRequested()) {
            is DrivingSessionOperationResult.Failed,
            DrivingSessionOperationResult.NothingToRecover -> finishService(startId)
            is DrivingSessionOperationResult.Succeeded -> Unit
        }
    }

    private suspend fun muteAnnouncements(startId: Int) {
        val foregroundError = promoteToForeground()
        if (foregroundError != null) {
            coordinator.failSessionStart(foregroundError)
            finishService(startId)
            return
        }
        // An idle session is recovered first; if there is nothing to recover, the service finishes
        // without muting.
        if (coordinator.sessionState.value == DriveSessionState.IDLE) {
            when (val result = coordinator.recoverIfRequested()) {
                is DrivingSessionOperationResult.Failed,
                DrivingSessionOperationResult.NothingToRecover -> {
                    finishService(startId)
                    return
                }
                is DrivingSessionOperationResult.Succeeded -> Unit
            }
        }
        coordinator.muteAnnouncements()
    }

    private fun promoteToForeground(): DomainError? {
        // Later commands skip startForeground once the service is already in the foreground.
        if (isForeground) return null
        return try {
            ServiceCompat.startForeground(
                this,
                DrivingNotificationManager.NOTIFICATION_ID,
                notificationManager.initialNotification(),
                foregroundServiceType(),
            )
            isForeground = true
            // Re-arms release in onDestroy after an earlier finishService had cleared it.
            releaseOnDestroy = true
            observeNotification()
            observeTerminalResult()
            null
        } catch (_: SecurityException) {
            DomainError.PermissionDenied
        } catch (_: IllegalArgumentException) {
            DomainError.Unexpected(FOREGROUND_TYPE_ERROR_CONTEXT)
        } catch (_: IllegalStateException) {
            DomainError.Unexpected(FOREGROUND_START_ERROR_CONTEXT)
        }
    }

    private fun observeNotification() {
        // Guards against duplicate observers; finishService resets the field so a later promotion
        // starts a new one.
        if (notificationJob != null) return
        notificationJob = serviceScope.launch {
            combine(repository.sessionState, repository.latestSnapshot, ::Pair)
                .collectLatest { (state, snapshot) ->
                    try {
                        // Order matters: ERROR shows unavailable even when a snapshot exists,
                        // DEGRADED with a snapshot falls through to update, and any other state
                        // without a snapshot shows the initial notification.
                        when {
                            state == DriveSessionState.ERROR -> notificationManager.showUnavailable()
                            state == DriveSessionState.DEGRADED && snapshot == null ->
                                notificationManager.showUnavailable()
                            snapshot == null -> notificationManager.showInitial()
                            else -> notificationManager.update(snapshot)
                        }
                    } catch (_: SecurityException) {
                        // Notification errors are recorded instead of thrown, so the collector
                        // keeps observing later states.
                        terminalStore.record(DomainError.Unexpected(NOTIFICATION_ERROR_CONTEXT))
                    } catch (_: IllegalArgumentException) {
                        terminalStore.record(DomainError.Unexpected(NOTIFICATION_ERROR_CONTEXT))
                    } catch (_: IllegalStateException) {
                        terminalStore.record(DomainError.Unexpected(NOTIFICATION_ERROR_CONTEXT))
                    }
                }
        }
    }

    private fun observeTerminalResult() {
        if (terminalJob != null) return
        // Captured once at promotion, so each later terminal event is judged against the sequence
        // present at that time, 0 when there is none.
        val baselineSequence = coordinator.terminalEvent.value?.sequence ?: 0L
        terminalJob = serviceScope.launch {
            combine(
                coordinator.terminalEvent.filterNotNull(),
                repository.sessionState,
                ::Pair,
            ).first { (terminal, state) ->
                terminalCanFinishService(terminal, baselineSequence, state)
            }
            // first has already cancelled the combined flows; latestStartId lets stopSelfResult
            // match the newest start request.
            finishService(latestStartId)
        }
    }

    internal fun finishService(startId: Int) {
        releaseOnDestroy = false
        // When called from the terminal observer, cancelling terminalJob marks that coroutine
        // cancelled, but the rest of this method does not suspend and still runs.
        notificationJob?.cancel()
        notificationJob = null
        terminalJob?.cancel()
        terminalJob = null
        if (isForeground) {
            // Removes the foreground notification along with foreground status; the notification
            // cancel below is still attempted.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            isForeground = false
        }
        try {
            notificationManager.cancel()
        } catch (_: SecurityException) {
            terminalStore.record(DomainError.Unexpected(NOTIFICATION_ERROR_CONTEXT))
        } catch (_: IllegalArgumentException) {
            terminalStore.record(DomainError.Unexpected(NOTIFICATION_ERROR_CONTEXT))
        } catch (_: IllegalStateException) {
            terminalStore.record(DomainError.Unexpected(NOTIFICATION_ERROR_CONTEXT))
        }
        // Stops the service only if startId is the most recent id the system delivered.
        stopSelfResult(startId)
    }

    private fun foregroundServiceType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }

    private companion object {
        const val NOTIFICATION_ERROR_CONTEXT = "driving_notification"
        const val FOREGROUND_TYPE_ERROR_CONTEXT = "foreground_service_type"
        const val FOREGROUND_START_ERROR_CONTEXT = "foreground_service_start"
        const val SERVICE_COMMAND_ERROR_CONTEXT = "driving_service_command"
        const val SERVICE_RELEASE_ERROR_CONTEXT = "driving_service_release"
        const val SERVICE_STOP_TIMEOUT_CONTEXT = "driving_service_stop_timeout"
        const val SERVICE_COMMAND_TIMEOUT_MILLIS = 15_000L
        const val STOP_PREEMPT_REASON = "Driving session stop requested"
    }
}
