/*
 * Polls the latest vehicle location at a fixed interval and reports a quality level on each pass.
 * start launches one loop in its own supervisor scope on the given dispatcher. Each pass waits,
 * reads the location supplier, evaluates the location against the clock and hands the result to
 * onQualityChanged. stop cancels that scope and reports UNAVAILABLE.
 */
package com.valdario.nextlimit.core.data.location

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.LocationQualityEvaluator
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.VehicleLocation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LocationQualityWatchdog(
    private val clock: Clock,
    private val evaluator: LocationQualityEvaluator,
    private val dispatcher: CoroutineDispatcher,
    private val latestLocation: () -> VehicleLocation?,
    private val onQualityChanged: (LocationQuality) -> Unit,
    private val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS
) {
    private var scope: CoroutineScope? = null

    fun start() {
        // A second start while running is ignored, so only one polling loop exists at a time.
        if (scope != null) return
        val watchdogScope = CoroutineScope(SupervisorJob() + dispatcher)
        watchdogScope.launch {
            while (isActive) {
                // The first report comes one full interval after start, not immediately.
                delay(intervalMillis)
                // When the supplier returns null, the result is UNAVAILABLE and the evaluator is
                // not called.
                val location = latestLocation()
                // Report the worse of the evaluated quality and the location's own quality.
                val quality = location?.let {
                    val evaluated = evaluator.evaluate(it, clock.now())
                    // maxOf picks the higher value under LocationQuality's comparison order.
                    maxOf(evaluated, it.quality)
                } ?: LocationQuality.UNAVAILABLE
                onQualityChanged(quality)
            }
        }
        scope = watchdogScope
    }

    fun stop() {
        scope?.cancel()
        scope = null
        // UNAVAILABLE is reported even if start was never called.
        onQualityChanged(LocationQuality.UNAVAILABLE)
    }

    private companion object {
        const val DEFAULT_INTERVAL_MILLIS = 1_000L
    }
}
