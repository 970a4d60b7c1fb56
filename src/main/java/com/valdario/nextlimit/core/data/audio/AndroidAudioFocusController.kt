/*
 * Lets at most one audio focus request be active at a time and publishes its progress through
 * focusState. requestFocus reserves a slot under stateLock, then builds a gateway whose callback
 * is bound to that request. It asks the gateway for focus and suspends on the request's deferred
 * until a grant, a rejection, a loss, cancellation or the timeout settles it. Each path that
 * changes state holds stateLock and first checks that activeRequest is still the same object, so
 * late callbacks or results for an ended request are ignored. Gateways are abandoned after the
 * lock is released.
 */
package com.valdario.nextlimit.core.data.audio

import com.valdario.nextlimit.core.domain.AudioFocusController
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.AudioFocusResult
import com.valdario.nextlimit.core.model.AudioFocusState
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeout

@Singleton
class AndroidAudioFocusController @Inject internal constructor(
    private val gatewayFactory: AudioFocusGatewayFactory
) : AudioFocusController {
    /**
     * Guards activeRequest, mutableFocusState and the mutable fields of ActiveFocusRequest.
     */
    private val stateLock = Any()
    private val mutableFocusState = MutableStateFlow(AudioFocusState.IDLE)
    /**
     * Null when no request is in flight; compared by identity to tell whether a given request is
     * still current.
     */
    private var activeRequest: ActiveFocusRequest? = null

    override val focusState: StateFlow<AudioFocusState> = mutableFocusState.asStateFlow()

    override suspend fun requestFocus(behavior: AudioBehavior): AudioFocusResult {
        // Throws before any slot is reserved if the caller is already cancelled.
        currentCoroutineContext().ensureActive()

        // A second request while one is active is rejected at once, not queued; the active one
        // keeps its slot.
        val request = reserveRequest() ?: return AudioFocusResult.REJECTED
        val gateway = createGateway(request, behavior) ?: return AudioFocusResult.REJECTED

        return requestWithGateway(request, gateway)
    }

    override suspend fun abandonFocus() {
        val requestToAbandon: ActiveFocusRequest?
        synchronized(stateLock) {
            requestToAbandon = activeRequest
            activeRequest = null
            // Unblocks a caller still waiting in awaitResult; completing an already completed
            // deferred has no effect.
            requestToAbandon?.result?.complete(AudioFocusResult.REJECTED)
            mutableFocusState.value = AudioFocusState.IDLE
        }
        // The state is already IDLE here, so an exception thrown during platform cleanup cannot
        // leave the slot held.
        requestToAbandon?.gateway?.let(::safelyAbandon)
    }

    private fun reserveRequest(): ActiveFocusRequest? = synchronized(stateLock) {
        if (activeRequest != null) {
            return null
        }
        ActiveFocusRequest().also { request ->
            activeRequest = request
            mutableFocusState.value = AudioFocusState.REQUESTING
        }
    }

    private fun createGateway(
        request: ActiveFocusRequest,
        behavior: AudioBehavior
    ): AudioFocusRequestGateway? = try {
        // The lambda captures this exact request, so onFocusChange can ignore callbacks once the
        // request is no longer current.
        gatewayFactory.create(behavior.toConfiguration()) { change ->
            onFocusChange(request, change)
        }
    } catch (_: RuntimeException) {
        // Frees the slot taken by reserveRequest so later calls are not rejected forever.
        rejectRequest(request)
        null
    }

    private suspend fun requestWithGateway(
        request: ActiveFocusRequest,
        gateway: AudioFocusRequestGateway
    ): AudioFocusResult {
        // Fails if abandonFocus ran while the gateway was being created; that gateway is then
        // abandoned without ever being requested.
        val gatewayResult = if (!attachGateway(request, gateway)) {
            safelyAbandon(gateway)
            return AudioFocusResult.REJECTED
        } else {
            try {
                gateway.request()
            } catch (_: RuntimeException) {
                // A throwing platform request is handled like a rejection and goes through the
                // same cleanup.
                AudioFocusGatewayResult.REJECTED
            }
        }

        applyGatewayResult(request, gatewayResult)
        // GRANTED and REJECTED results have already completed the deferred, so this returns at
        // once; DELAYED waits for a GAIN callback or the timeout.
        return awaitResult(request)
    }

    private fun attachGateway(
        request: ActiveFocusRequest,
        gateway: AudioFocusRequestGateway
    ): Boolean = synchronized(stateLock) {
        if (activeRequest !== request) {
            return false
        }
        request.gateway = gateway
        true
    }

    private fun applyGatewayResult(
        request: ActiveFocusRequest,
        gatewayResult: AudioFocusGatewayResult
    ) {
        var gatewayToAbandon: AudioFocusRequestGateway? = null
        synchronized(stateLock) {
            // The request was ended elsewhere meanwhile; only its attached gateway is released.
            if (activeRequest !== request) {
                gatewayToAbandon = request.gateway
                return@synchronized
            }

            request.gatewayResult = gatewayResult
            when {
                // A loss reported before the result overrides any result, even GRANTED; the state
                // becomes LOST only if an early GAIN had granted it first.
                request.focusChangeBeforeResult == AudioFocusChange.LOSS -> {
                    activeRequest = null
                    mutableFocusState.value =
                        if (request.hasBeenGranted) AudioFocusState.LOST else AudioFocusState.IDLE
                    request.result.complete(AudioFocusResult.REJECTED)
                    gatewayToAbandon = request.gateway
                }

                gatewayResult == AudioFocusGatewayResult.REJECTED -> {
                    activeRequest = null
                    mutableFocusState.value = AudioFocusState.IDLE
                    request.result.complete(AudioFocusResult.REJECTED)
                    gatewayToAbandon = request.gateway
                }

                // An early GAIN also grants a DELAYED result. A DELAYED result with no early
                // change matches no branch and leaves the deferred pending.
                gatewayResult == AudioFocusGatewayResult.GRANTED ||
                    request.focusChangeBeforeResult == AudioFocusChange.GAIN -> {
                    request.hasBeenGranted = true
                    mutableFocusState.value = AudioFocusState.GRANTED
                    request.result.complete(AudioFocusResult.GRANTED)
                }
            }
        }
        gatewayToAbandon?.let(::safelyAbandon)
    }

    private fun onFocusChange(request: ActiveFocusRequest, change: AudioFocusChange) {
        var gatewayToAbandon: AudioFocusRequestGateway? = null
        synchronized(stateLock) {
            if (activeRequest !== request) {
                return
            }

            val gatewayResult = request.gatewayResult
            if (gatewayResult == null) {
                // No gateway result yet: remember the change so applyGatewayResult can act on it.
                when (change) {
                    AudioFocusChange.LOSS -> {
                        mutableFocusState.value =
                            if (request.hasBeenGranted) AudioFocusState.LOST else AudioFocusState.IDLE
                        request.focusChangeBeforeResult = AudioFocusChange.LOSS
                    }

                    AudioFocusChange.GAIN -> {
                        // Only the first early change is recorded; a GAIN after an early LOSS does
                        // not re-grant.
                        if (request.focusChangeBeforeResult == null) {
                            request.hasBeenGranted = true
                            mutableFocusState.value = AudioFocusState.GRANTED
                        }
                        request.focusChangeBeforeResult =
                            request.focusChangeBeforeResult ?: AudioFocusChange.GAIN
                    }
                }
                return
            }

            when (change) {
                AudioFocusChange.GAIN -> {
                    // A GAIN after a GRANTED result changes nothing; it only completes a request
                    // that was DELAYED.
                    if (gatewayResult == AudioFocusGatewayResult.DELAYED) {
                        request.hasBeenGranted = true
                        mutableFocusState.value = AudioFocusState.GRANTED
                        request.result.complete(AudioFocusResult.GRANTED)
                    }
                }
                AudioFocusChange.LOSS -> {
                    // Example: granted, then lost gives LOST; delayed and never gained, then lost
                    // gives IDLE.
                    activeRequest = null
                    mutableFocusState.value =
                        if (request.hasBeenGranted) AudioFocusState.LOST else AudioFocusState.IDLE
                    request.result.complete(AudioFocusResult.REJECTED)
                    gatewayToAbandon = request.gateway
                }
            }
        }
        gatewayToAbandon?.let(::safelyAbandon)
    }

    private suspend fun awaitResult(request: ActiveFocusRequest): AudioFocusResult = try {
        // Bounds how long a DELAYED request may wait for its GAIN callback.
        withTimeout(DELAYED_AUDIO_FOCUS_TIMEOUT_MILLIS) {
            request.result.await()
        }
    } catch (_: TimeoutCancellationException) {
        rejectRequest(request)
        AudioFocusResult.REJECTED
    } catch (cancellation: CancellationException) {
        // A cancelled caller also frees the slot and abandons the gateway, then the cancellation
        // is rethrown so it propagates.
        rejectRequest(request)
        throw cancellation
    }

    /**
     * Does nothing if the request was already ended by a loss, a rejection or abandonFocus.
     */
    private fun rejectRequest(request: ActiveFocusRequest) {
        val gateway = synchronized(stateLock) {
            if (activeRequest !== request) {
                return
            }
            activeRequest = null
            mutableFocusState.value = AudioFocusState.IDLE
            request.result.complete(AudioFocusResult.REJECTED)
            request.gateway
        }
        gateway?.let(::safelyAbandon)
    }

    /**
     * Per-request record; its mutable fields are read and written only while stateLock is held.
     */
    private class ActiveFocusRequest(
        val result: CompletableDeferred<AudioFocusResult> = CompletableDeferred(),
        var gateway: AudioFocusRequestGateway? = null,
        var gatewayResult: AudioFocusGatewayResult? = null,
        var focusChangeBeforeResult: AudioFocusChange? = null,
        var hasBeenGranted: Boolean = false
    )
}

const val DELAYED_AUDIO_FOCUS_TIMEOUT_MILLIS = 10_000L

/**
 * Both behaviors ask for transient focus; DUCK also allows other audio to keep playing at lower
 * volume.
 */
private fun AudioBehavior.toConfiguration(): AudioFocusConfiguration = AudioFocusConfiguration(
    gain = when (this) {
        AudioBehavior.DUCK -> AudioFocusGain.TRANSIENT_MAY_DUCK
        AudioBehavior.PAUSE_MEDIA -> AudioFocusGain.TRANSIENT
    }
)

/**
 * Only RuntimeException is swallowed; other throwables still propagate.
 */
private fun safelyAbandon(gateway: AudioFocusRequestGateway) {
    try {
        gateway.abandon()
    } catch (_: RuntimeException) {
        // The caller already owns the rejected/abandoned state. Ignore platform cleanup errors.
    }
}
