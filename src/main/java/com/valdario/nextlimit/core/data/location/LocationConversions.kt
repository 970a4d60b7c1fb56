/*
 * Connects Android's LocationManager to the app's location model: it reports whether GPS can be
 * used, subscribes to GPS fixes, and converts platform Location samples into RawLocation and then
 * ProcessedLocation. A conversion drops the sample when accuracy is unusable or no observation
 * time can be derived. The observation time comes from the monotonic elapsed-realtime gap when the
 * sample carries one. Implausible speed and unreliable bearing are stripped from the presented
 * location. The quality input keeps the unfiltered speed, and quality is held at or above a floor
 * set by whether the reported speed was valid.
 */
package com.valdario.nextlimit.core.data.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.LocationQualityEvaluator
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.VehicleLocation
import java.time.DateTimeException
import java.time.Instant

private const val UPDATE_INTERVAL_MILLIS = 1_000L

private const val MINIMUM_UPDATE_INTERVAL_MILLIS = 500L

private const val MINIMUM_UPDATE_DISTANCE_METERS = 1F

private const val MINIMUM_VALID_TIMESTAMP_MILLIS = 1L

/**
 * Reads provider state from the platform and hands three plain booleans to the pure overload
 * below.
 */
internal fun LocationManager.gpsRegistrationState(): GpsRegistrationState {
    val providers = allProviders
    val hasGpsProvider = providers.contains(LocationManager.GPS_PROVIDER)
    if (!hasGpsProvider) return GpsRegistrationState.UNAVAILABLE
    val isGpsEnabled = isProviderEnabled(LocationManager.GPS_PROVIDER)
    val locationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        isLocationEnabled
    } else {
        // Before API 28 location counts as enabled when any known provider is enabled.
        isGpsEnabled ||
            (providers.contains(LocationManager.NETWORK_PROVIDER) &&
                isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    }
    return gpsRegistrationState(hasGpsProvider, locationEnabled, isGpsEnabled)
}

fun gpsRegistrationState(
    hasGpsProvider: Boolean,
    isLocationEnabled: Boolean,
    isGpsEnabled: Boolean,
): GpsRegistrationState = when {
    // A missing GPS provider outranks everything else. For example, GPS enabled while system
    // location is off gives WAITING_FOR_PROVIDER, not ACTIVE.
    !hasGpsProvider -> GpsRegistrationState.UNAVAILABLE
    isLocationEnabled && isGpsEnabled -> GpsRegistrationState.ACTIVE
    else -> GpsRegistrationState.WAITING_FOR_PROVIDER
}

internal fun LocationManager.registerGpsUpdates(listener: LocationListener, context: Context) {
    // On API 31+ the request also sets a 500 ms minimum interval and high accuracy, with delivery
    // on the main executor. The legacy overload gets only the 1000 ms interval and 1 m distance,
    // with callbacks on the main looper.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val request = LocationRequest.Builder(UPDATE_INTERVAL_MILLIS)
            .setMinUpdateIntervalMillis(MINIMUM_UPDATE_INTERVAL_MILLIS)
            .setMinUpdateDistanceMeters(MINIMUM_UPDATE_DISTANCE_METERS)
            .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
            .build()
        requestLocationUpdates(LocationManager.GPS_PROVIDER, request, context.mainExecutor, listener)
    } else {
        requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            UPDATE_INTERVAL_MILLIS,
            MINIMUM_UPDATE_DISTANCE_METERS,
            listener,
            Looper.getMainLooper(),
        )
    }
}

/**
 * Each optional field is copied only when its has* flag is set, so an absent value becomes null
 * rather than 0. The current monotonic time is captured here, at conversion.
 */
@Suppress("DEPRECATION")
internal fun Location.toProcessedLocation(
    clock: Clock,
    evaluator: LocationQualityEvaluator,
): ProcessedLocation? = RawLocation(
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = accuracy.takeIf { hasAccuracy() }?.toDouble(),
    speedMetersPerSecond = speed.takeIf { hasSpeed() }?.toDouble(),
    bearingDegrees = bearing.takeIf { hasBearing() }?.toDouble(),
    bearingAccuracyDegrees = bearingAccuracyDegrees.takeIf { hasBearingAccuracy() }?.toDouble(),
    timestampMillis = time,
    elapsedRealtimeNanos = elapsedRealtimeNanos,
).toProcessedLocation(
    clock = clock,
    evaluator = evaluator,
    elapsedRealtimeNowNanos = SystemClock.elapsedRealtimeNanos(),
)

/**
 * Converts a platform sample into the application location model.
 *
 * A monotonic [timestamp][RawLocation.elapsedRealtimeNanos], when available, defines the fix age
 * independently of wall-clock changes. [toVehicleLocation] returns only the presented location of
 * the [ProcessedLocation].
 */
fun RawLocation.toVehicleLocation(
    clock: Clock,
    evaluator: LocationQualityEvaluator = LocationQualityEvaluator(),
): VehicleLocation? = toProcessedLocation(clock, evaluator)?.location

/**
 * Produces one coordinate presentation and one diagnostic projection for an accepted GPS sample.
 */
fun RawLocation.toProcessedLocation(
    clock: Clock,
    evaluator: LocationQualityEvaluator,
    elapsedRealtimeNowNanos: Long? = null,
): ProcessedLocation? {
    // NaN, infinite or negative accuracy counts as missing, and missing accuracy rejects the
    // sample.
    val accuracy = accuracyMeters?.takeIf { it.isFinite() && it >= 0.0 }
    val now = clock.now()
    val observedAt = observedAt(now, elapsedRealtimeNowNanos)
    if (accuracy == null || observedAt == null) return null

    return try {
        val rawSpeed = speedMetersPerSecond
        // Only a speed that is present yet NaN or negative counts as invalid; an absent speed does
        // not lower the floor.
        val hasInvalidObservedSpeed = rawSpeed != null && !(rawSpeed.isFinite() && rawSpeed >= 0.0)
        val speed = speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0.0 }
        // A speed of 120 m/s stays in the evaluator's input but is dropped from the presented
        // location, which also forces the bearing to null.
        val plausibleSpeed = speed?.takeIf { it <= MAXIMUM_PLAUSIBLE_SPEED_METERS_PER_SECOND }
        val validBearing = sanitizeBearing(plausibleSpeed)
        val source = VehicleLocation(
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracy,
            speedMetersPerSecond = speed,
            bearingDegrees = null,
            timestamp = observedAt,
        )
        val qualityFloor = if (hasInvalidObservedSpeed) {
            LocationQuality.POOR
        } else {
            LocationQuality.GOOD
        }
        val sourceWithQualityFloor = source.copy(quality = qualityFloor)
        val evaluated = evaluator.evaluate(sourceWithQualityFloor, now)
        // maxOf compares enum constants by declaration order, so the result is never ordered below
        // the floor.
        val quality = maxOf(evaluated, qualityFloor)
        val location = sourceWithQualityFloor.copy(
            speedMetersPerSecond = plausibleSpeed,
            bearingDegrees = validBearing,
            quality = quality,
        )
        ProcessedLocation(location = location, qualityInput = sourceWithQualityFloor)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * Example: now 12:00:00, current monotonic 5_000_000_000 ns, sample monotonic 3_000_000_000 ns
 * gives 11:59:58. With a monotonic sample value, a non-positive value, a missing current time or a
 * sample newer than now all yield null, with no fallback to wall-clock time. toVehicleLocation
 * passes no current time, so it rejects such samples.
 */
private fun RawLocation.observedAt(now: Instant, elapsedRealtimeNowNanos: Long?): Instant? = when {
    elapsedRealtimeNanos == null -> timestampMillis.toInstantOrNull()
    elapsedRealtimeNanos <= 0L -> null
    elapsedRealtimeNowNanos == null -> null
    elapsedRealtimeNowNanos < elapsedRealtimeNanos -> null
    else -> try {
        now.minusNanos(elapsedRealtimeNowNanos - elapsedRealtimeNanos)
    } catch (e: DateTimeException) {
        null
    }
}

/**
 * A bearing needs a plausible speed of at least 1.5 m/s and a bearing accuracy between 0 and 45
 * degrees. For example, 10 m/s with 50° accuracy yields null. The bearing itself must lie in [0,
 * 360).
 */
private fun RawLocation.sanitizeBearing(speedMetersPerSecond: Double?): Double? {
    val movingReliably = speedMetersPerSecond != null &&
        speedMetersPerSecond >= MINIMUM_RELIABLE_BEARING_SPEED_METERS_PER_SECOND
    val accuracyIsBounded = bearingAccuracyDegrees?.let {
        it.isFinite() && it >= 0.0 && it <= MAXIMUM_BEARING_ACCURACY_DEGREES
    } ?: false

    if (!movingReliably || !accuracyIsBounded) return null

    return bearingDegrees?.takeIf {
        it.isFinite() && it >= 0.0 && it < MAXIMUM_BEARING_DEGREES_EXCLUSIVE
    }
}

/**
 * Zero or negative epoch millis are rejected, and values outside Instant's range become null
 * instead of throwing.
 */
private fun Long.toInstantOrNull(): Instant? =
    if (this < MINIMUM_VALID_TIMESTAMP_MILLIS) {
        null
    } else {
        try {
            Instant.ofEpochMilli(this)
        } catch (e: DateTimeException) {
            null
        }
    }

/**
 * 100 m/s equals 360 km/h.
 */
private const val MAXIMUM_PLAUSIBLE_SPEED_METERS_PER_SECOND = 100.0

private const val MINIMUM_RELIABLE_BEARING_SPEED_METERS_PER_SECOND = 1.5

private const val MAXIMUM_BEARING_ACCURACY_DEGREES = 45.0

private const val MAXIMUM_BEARING_DEGREES_EXCLUSIVE = 360.0
