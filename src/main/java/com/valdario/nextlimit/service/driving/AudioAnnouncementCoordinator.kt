/*
 * Plays one spoken announcement at a time while holding audio focus, and lets a stop cut short
 * whichever announcement is running. announce snapshots a submission generation, then runs the
 * transaction under transactionMutex in its own child Job. The transaction requests focus,
 * re-checks it, validates, and speaks with a timeout while a watchdog ends speech if focus is
 * lost. stop bumps the generation in TransactionState, cancels the registered Job and releases
 * speech and focus itself. After that, a superseded transaction's cleanup leaves speech and focus
 * alone and only clears its registration.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AudioFocusController
import com.valdario.nextlimit.core.domain.SpeechEngine
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.AudioFocusResult
import com.valdario.nextlimit.core.model.AudioFocusState
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.SpeechResult
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
internal class AudioAnnouncementCoordinator @Inject constructor(
    private val audioFocusController: AudioFocusController,
    private val speechEngine: SpeechEngine,
) {
    /**
     * Serializes transactions so only one announcement requests focus and speaks at a time; stop()
     * never takes this lock.
     */
    private val transactionMutex = Mutex()
    /**
     * Serializes stop() calls so beginStop/endStop pairs never interleave.
     */
    private val stopMutex = Mutex()
    private val transactionState = TransactionState()

    suspend fun announce(
        announcement: Announcement,
        behavior: AudioBehavior,
        validateBeforeSpeech: suspend () -> Boolean = { true },
        onSpeechStarted: () -> Unit = {},
    ): AudioAnnouncementResult =
        coroutineScope {
            // Null while a stop is in progress, so announcements submitted during a stop are
            // refused without queuing.
            val submittedGeneration = transactionState.submissionGeneration()
                ?: return@coroutineScope AudioAnnouncementResult.Cancelled(speechStarted = false)

            // The async child gives the transaction its own Job, which runTransaction registers
            // and stop() can cancel; its result or exception is rethrown by await.
            async {
                transactionMutex.withLock {
                    runTransaction(
                        announcement = announcement,
                        behavior = behavior,
                        submissionGeneration = submittedGeneration,
                        validateBeforeSpeech = validateBeforeSpeech,
                        onSpeechStarted = onSpeechStarted,
                    )
                }
            }.await()
        }

    suspend fun stop() {
        stopMutex.withLock {
            // Marks stopping and advances the generation before cancelling, so the running
            // transaction's cleanup sees itself as no longer current and skips speech and focus.
            val activeTransaction = transactionState.beginStop()
            try {
                activeTransaction?.cancel(CancellationException(STOP_REASON))
                if (activeTransaction != null) {
                    // Cleanup runs even if the caller of stop() is cancelled; each failure is
                    // captured so both releases run before join.
                    withContext(NonCancellable) {
                        val speechFailure = captureCleanupFailure {
                            speechEngine.stop()
                        }
                        val focusFailure = captureCleanupFailure {
                            audioFocusController.abandonFocus()
                        }
                        // Waits for the cancelled transaction's finally block to finish so stop()
                        // returns only after the transaction ended.
                        activeTransaction.join()
                        throwCleanupFailure(speechFailure, focusFailure)
                    }
                }
            } finally {
                // Runs even when cleanup throws, so a failed stop does not block all later
                // announcements.
                transactionState.endStop()
            }
        }
    }

    suspend fun release() {
        // Release has no teardown of its own beyond stop().
        stop()
    }

    private suspend fun runTransaction(
        announcement: Announcement,
        behavior: AudioBehavior,
        submissionGeneration: Long,
        validateBeforeSpeech: suspend () -> Boolean,
        onSpeechStarted: () -> Unit,
    ): AudioAnnouncementResult {
        val activeTransaction = checkNotNull(currentCoroutineContext()[Job])
        // Fails when a stop ran while this call waited for transactionMutex, e.g. submitted at
        // generation 3, stop moved it to 4, so the stale request is dropped.
        if (!transactionState.register(submissionGeneration, activeTransaction)) {
            return AudioAnnouncementResult.Cancelled(speechStarted = false)
        }
        val progress = TransactionProgress()
        try {
            return try {
                requestFocusAndSpeak(
                    announcement = announcement,
                    behavior = behavior,
                    progress = progress,
                    validateBeforeSpeech = validateBeforeSpeech,
                    onSpeechStarted = onSpeechStarted,
                )
            } catch (_: TimeoutCancellationException) {
                // A timeout while speaking ends with TimedOut rather than propagating; this catch
                // must precede the CancellationException one because TimeoutCancellationException
                // is a subclass.
                withContext(NonCancellable) { speechEngine.stop() }
                AudioAnnouncementResult.TimedOut(progress.speechStarted.get())
            } catch (cancellation: CancellationException) {
                // If a stop superseded this transaction, stop() already stopped the engine.
                if (transactionState.isCurrent(submissionGeneration)) {
                    withContext(NonCancellable) { speechEngine.stop() }
                }
                throw cancellation
            } catch (_: IllegalArgumentException) {
                // These three exception types from focus or speech become a Failed result carrying
                // whether speech had begun; other exceptions propagate.
                AudioAnnouncementResult.Failed(DomainError.Unexpected(TRANSACTION_FAILURE_CONTEXT), progress.speechStarted.get())
            } catch (_: IllegalStateException) {
                AudioAnnouncementResult.Failed(DomainError.Unexpected(TRANSACTION_FAILURE_CONTEXT), progress.speechStarted.get())
            } catch (_: SecurityException) {
                AudioAnnouncementResult.Failed(DomainError.Unexpected(TRANSACTION_FAILURE_CONTEXT), progress.speechStarted.get())
            }
        } finally {
            // Cleanup must run even while the transaction is being cancelled, hence
            // NonCancellable.
            withContext(NonCancellable) {
                // A stop() that superseded this transaction releases speech and focus itself.
                val mayTouchEffects = transactionState.isCurrent(submissionGeneration)
                var stopFailure: RuntimeException? = null
                var focusFailure: RuntimeException? = null
                if (mayTouchEffects) {
                    stopFailure = captureCleanupFailure {
                        speechEngine.stop()
                    }
                }
                // compareAndSet makes focus abandoned at most once per transaction, and only if it
                // was granted.
                if (mayTouchEffects && progress.focusGranted.compareAndSet(true, false)) {
                    focusFailure = captureCleanupFailure {
                        audioFocusController.abandonFocus()
                    }
                }
                // Only clears the slot if it still holds this Job, then rethrows any cleanup
                // failure.
                transactionState.clear(activeTransaction)
                throwCleanupFailure(stopFailure, focusFailure)
            }
        }
    }

    /**
     * Chooses the result from focus outcome, current focus state and the caller's validation, in
     * that order.
     */
    private suspend fun requestFocusAndSpeak(
        announcement: Announcement,
        behavior: AudioBehavior,
        progress: TransactionProgress,
        validateBeforeSpeech: suspend () -> Boolean,
        onSpeechStarted: () -> Unit,
    ): AudioAnnouncementResult =
        when (audioFocusController.requestFocus(behavior)) {
            AudioFocusResult.REJECTED -> AudioAnnouncementResult.FocusRejected
            AudioFocusResult.GRANTED -> {
                // Recorded before the state check so cleanup abandons a granted focus even when
                // the announcement ends with FocusLost or Invalidated.
                progress.focusGranted.set(true)
                // Focus can be granted and lost again before this line runs; speaking is skipped
                // in that case.
                if (audioFocusController.focusState.value != AudioFocusState.GRANTED) {
                    AudioAnnouncementResult.FocusLost(speechStarted = false)
                } else if (!validateBeforeSpeech()) {
                    AudioAnnouncementResult.Invalidated
                } else {
                    speakWhileFocusIsGranted(
                        announcement = announcement,
                        speechStarted = progress.speechStarted,
                        onSpeechStarted = onSpeechStarted,
                    )
                }
            }
        }

    private suspend fun speakWithTimeout(
        announcement: Announcement,
        speechStarted: AtomicBoolean,
    ): AudioAnnouncementResult =
        when (val result = withTimeout(SPEECH_COMPLETION_TIMEOUT_MILLIS) {
            speechEngine.speak(announcement)
        }) {
            SpeechResult.Completed -> AudioAnnouncementResult.Completed
            SpeechResult.Cancelled -> AudioAnnouncementResult.Cancelled(speechStarted.get())
            is SpeechResult.Failed -> AudioAnnouncementResult.Failed(result.error, speechStarted.get())
        }

    /**
     * Speech runs in its own async so the focus watchdog can cancel it without cancelling this
     * scope.
     */
    private suspend fun speakWhileFocusIsGranted(
        announcement: Announcement,
        speechStarted: AtomicBoolean,
        onSpeechStarted: () -> Unit,
    ): AudioAnnouncementResult = coroutineScope {
        val speech = async {
            // Set before onSpeechStarted and speak, so speechStarted means the speak call had
            // begun, not that audio played.
            speechStarted.set(true)
            onSpeechStarted()
            speakWithTimeout(announcement, speechStarted)
        }
        val focusLost = AtomicBoolean(false)
        // Stops the speech as soon as audio focus is no longer granted.
        val focusWatchdog = launch {
            // Suspends until focus leaves GRANTED; returns at once if it already has.
            audioFocusController.focusState.first { focusState -> focusState != AudioFocusState.GRANTED }
            focusLost.set(true)
            stopAndJoinSpeech(speech)
        }
        try {
            speech.await()
        } catch (cancellation: CancellationException) {
            // A cancellation caused by the watchdog becomes FocusLost; any other, including a
            // timeout, is rethrown.
            if (!focusLost.get()) {
                throw cancellation
            }
            AudioAnnouncementResult.FocusLost(speechStarted.get())
        } finally {
            // Without this cancel the watchdog would keep waiting on focusState and coroutineScope
            // would never return.
            focusWatchdog.cancel()
        }
    }

    private suspend fun stopAndJoinSpeech(speech: Deferred<AudioAnnouncementResult>) {
        // Stops the engine before cancelling so a speak call blocked in the engine can end, then
        // waits for the async to finish.
        withContext(NonCancellable) {
            speechEngine.stop()
            speech.cancelAndJoin()
        }
    }

    /**
     * The primary failure is thrown with the secondary attached as suppressed; nothing is thrown
     * when both are null.
     */
    private fun throwCleanupFailure(primary: RuntimeException?, secondary: RuntimeException?) {
        val throwable = primary ?: secondary ?: return
        if (primary != null && secondary != null) {
            throwable.addSuppressed(secondary)
        }
        throw throwable
    }

    /**
     * Returns the failure instead of throwing so later cleanup steps still run; cancellation and
     * other exception types propagate.
     */
    private suspend fun captureCleanupFailure(operation: suspend () -> Unit): RuntimeException? =
        try {
            operation()
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: IllegalArgumentException) {
            error
        } catch (error: IllegalStateException) {
            error
        } catch (error: SecurityException) {
            error
        }

    /**
     * Atomics because the speech async, the watchdog and the transaction's cleanup all read or set
     * these flags.
     */
    private class TransactionProgress(
        val focusGranted: AtomicBoolean = AtomicBoolean(false),
        val speechStarted: AtomicBoolean = AtomicBoolean(false),
    )

    /**
     * All fields are read and written only under lock, since stop() and transactions call in from
     * different coroutines.
     */
    private class TransactionState {
        private val lock = Any()
        private var generation = 0L
        private var activeTransaction: Job? = null
        private var stopping = false

        fun submissionGeneration(): Long? =
            synchronized(lock) {
                generation.takeIf { !stopping }
            }

        fun register(submissionGeneration: Long, transaction: Job): Boolean =
            synchronized(lock) {
                if (stopping || generation != submissionGeneration) {
                    false
                } else {
                    activeTransaction = transaction
                    true
                }
            }

        // Advancing the generation invalidates every submission taken before the stop.
        fun beginStop(): Job? =
            synchronized(lock) {
                stopping = true
                generation += 1L
                activeTransaction
            }

        fun endStop() {
            synchronized(lock) { stopping = false }
        }

        fun isCurrent(submissionGeneration: Long): Boolean =
            synchronized(lock) {
                // False during a stop or after any stop that followed this submission.
                !stopping && generation == submissionGeneration
            }

        fun clear(transaction: Job) {
            synchronized(lock) {
                if (activeTransaction === transaction) {
                    activeTransaction = null
                }
            }
        }
    }

    companion object {
        const val SPEECH_COMPLETION_TIMEOUT_MILLIS: Long = 15_000L
        private const val STOP_REASON: String = "Driving audio pipeline stopped"
        private const val TRANSACTION_FAILURE_CONTEXT: String = "audio announcement transaction failed"
    }
}
