/*
 * Wraps the platform GPS provider as a LocationSource that publishes processed fixes, failures and
 * a live quality level as flows. start and stop take a mutex to register or remove the listener
 * and to start or stop the quality watchdog. The listener checks permission, converts each fix,
 * stores its quality input for the watchdog and emits the location. The listener and watchdog both
 * write the quality state. A fix that is rejected, a revoked permission or a disabled provider
 * resets quality to UNAVAILABLE.
 */
package com.valdario.nextlimit.core.data.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

import androidx.core.content.ContextCompat

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.LocationQualityEvaluator
import com.valdario.nextlimit.core.domain.LocationSource
import com.valdario.nextlimit.core.domain.LocationSourceException
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.VehicleLocation

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.inject.Inject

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
 * Precise GPS location source. Only the GPS provider is used.
 */
class AndroidLocationSource @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val clock: Clock,
    dispatchers: DispatcherProvider,
) : LocationSource {

    /**
     * May be null; start then fails with LocationUnavailable and stop skips the removal call.
     */
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val registrationMutex = Mutex()
    private val qualityEvaluator = LocationQualityEvaluator()
    /**
     * The watchdog reads this through latestLocation. Null means there is no current fix.
     */
    private val latestQualityInput = AtomicReference<VehicleLocation?>(null)
    /**
     * Makes sure LocationUnavailable is emitted only once per outage. It is reset by a valid fix,
     * by start and by stop.
     */
    private val locationUnavailableSignaled = AtomicBoolean(false)

    /**
     * Volatile because the listener reads it outside the mutex.
     */
    @Volatile private var isRegistered = false

    /**
     * There is no replay, and the buffer holds one item with DROP_OLDEST. tryEmit never suspends,
     * and a slow collector gets only the newest fix.
     */
    private val mutableLocations = MutableSharedFlow<VehicleLocation>(
        replay = 0,
        extraBufferCapacity = FLOW_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val locations: Flow<VehicleLocation> = mutableLocations.asSharedFlow()

    private val mutableFailures = MutableSharedFlow<DomainError>(
        replay = 0,
        extraBufferCapacity = FLOW_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val failures: Flow<DomainError> = mutableFailures.asSharedFlow()

    private val mutableQuality = MutableStateFlow(LocationQuality.UNAVAILABLE)
    override val quality: StateFlow<LocationQuality> = mutableQuality.asStateFlow()
    /**
     * Evaluates quality again on the default dispatcher from the stored input. It can lower
     * quality between fixes.
     */
    private val qualityWatchdog = LocationQualityWatchdog(
        clock = clock,
        evaluator = qualityEvaluator,
        dispatcher = dispatchers.default,
        latestLocation = latestQualityInput::get,
        onQualityChanged = { mutableQuality.value = it },
    )

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Ignores callbacks that arrive after stop has cleared the flag.
            if (!isRegistered) return
            // Permission is checked again for each fix because it can be revoked at runtime. While
            // it stays revoked, every incoming fix emits PermissionDenied again.
            val processed = if (hasPreciseLocationPermission()) {
                location.toProcessedLocation(clock, qualityEvaluator)
            } else {
                invalidateCurrentFix()
                mutableFailures.tryEmit(DomainError.PermissionDenied)
                return
            }
            // Null means the conversion rejected the fix. Quality drops to UNAVAILABLE, but no
            // failure is emitted.
            if (processed == null) {
                invalidateCurrentFix()
                return
            }
            // Rearms the one-shot signal so that a later outage is reported again.
            locationUnavailableSignaled.set(false)
            latestQualityInput.set(processed.qualityInput)
            mutableQuality.value = processed.location.quality
            mutableLocations.tryEmit(processed.location)
        }

        override fun onProviderDisabled(provider: String) {
            if (provider == LocationManager.GPS_PROVIDER) signalLocationUnavailable()
        }
    }

    override suspend fun start() {
        registrationMutex.withLock {
            // Calling start twice is a no-op.
            if (isRegistered) return
            val manager = locationManager ?: failStart(DomainError.LocationUnavailable)
            if (!hasPreciseLocationPermission()) failStart(DomainError.PermissionDenied)
            val registrationState = manager.gpsRegistrationStateOrFail()
            // WAITING_FOR_PROVIDER does not fail here. It registers and then signals unavailable
            // until the provider delivers.
            if (registrationState == GpsRegistrationState.UNAVAILABLE) {
                failStart(DomainError.LocationUnavailable)
            }

            // Clears any fix left over from an earlier session before new updates arrive.
            invalidateCurrentFix()
            locationUnavailableSignaled.set(false)
            try {
                // Set before registering so that a callback delivered during registration passes
                // the guard in onLocationChanged.
                isRegistered = true
                manager.registerGpsUpdates(listener, context)
                qualityWatchdog.start()
                if (registrationState == GpsRegistrationState.WAITING_FOR_PROVIDER) {
                    signalLocationUnavailable()
                }
            } catch (e: SecurityException) {
                isRegistered = false
                failStart(DomainError.PermissionDenied)
            } catch (e: IllegalArgumentException) {
                isRegistered = false
                failStart(DomainError.LocationUnavailable)
            } catch (e: RuntimeException) {
                isRegistered = false
                failStart(DomainError.Unexpected(LOCATION_REGISTRATION_CONTEXT))
            }
        }
    }

    override suspend fun stop() {
        registrationMutex.withLock {
            // Calling stop when nothing is registered is a no-op.
            if (!isRegistered) return
            try {
                locationManager?.removeUpdates(listener)
            } catch (e: SecurityException) {
                // failStop throws out of withLock, so the reset below runs only when removal
                // succeeds or there is no manager.
                failStop(DomainError.PermissionDenied)
            } catch (e: RuntimeException) {
                failStop(DomainError.Unexpected(LOCATION_STOP_CONTEXT))
            }
            isRegistered = false
            latestQualityInput.set(null)
            locationUnavailableSignaled.set(false)
            qualityWatchdog.stop()
        }
    }

    private fun invalidateCurrentFix() {
        latestQualityInput.set(null)
        mutableQuality.value = LocationQuality.UNAVAILABLE
    }

    private fun signalLocationUnavailable() {
        invalidateCurrentFix()
        // compareAndSet lets only the first caller in an outage emit, even when the listener and
        // start race.
        if (locationUnavailableSignaled.compareAndSet(false, true)) {
            mutableFailures.tryEmit(DomainError.LocationUnavailable)
        }
    }

    /**
     * Turns exceptions from the state query into failStart, so start reports them like every other
     * failure.
     */
    private fun LocationManager.gpsRegistrationStateOrFail(): GpsRegistrationState = try {
        gpsRegistrationState()
    } catch (e: SecurityException) {
        failStart(DomainError.PermissionDenied)
    } catch (e: RuntimeException) {
        failStart(DomainError.Unexpected(LOCATION_REGISTRATION_CONTEXT))
    }

    private fun hasPreciseLocationPermission(): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Emits on failures before throwing, so both collectors and the caller of start see the error.
     * tryEmit cannot block inside the mutex.
     */
    private fun failStart(error: DomainError): Nothing {
        mutableFailures.tryEmit(error)
        throw LocationSourceException(error)
    }

    private fun failStop(error: DomainError): Nothing {
        mutableFailures.tryEmit(error)
        throw LocationSourceException(error)
    }

    private companion object {
        /**
         * A capacity of one keeps only the newest pending item in each shared flow.
         */
        const val FLOW_BUFFER_CAPACITY = 1
        const val LOCATION_REGISTRATION_CONTEXT = "location_registration"
        const val LOCATION_STOP_CONTEXT = "location_stop"
    }
}
