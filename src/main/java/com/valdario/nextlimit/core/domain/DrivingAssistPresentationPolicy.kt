/*
 * Chooses which parts of a driving-assist state are shown by filtering the current limit and each
 * upcoming list against one confidence threshold, which is applied both to the whole state and to
 * each item.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DrivingAssistState
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitChangeInfo
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.UpcomingRoadWork
import com.valdario.nextlimit.core.model.UpcomingSafetyZone

class DrivingAssistPresentationPolicy(
    private val minimumConfidence: Double = DEFAULT_MINIMUM_CONFIDENCE,
) {
    init {
        // A threshold outside 0.0..1.0 makes construction fail with IllegalArgumentException.
        require(minimumConfidence in 0.0..1.0)
    }

    fun current(state: DrivingAssistState): SpeedLimitInfo? {
        // A null value is never shown. A last-known limit bypasses confidence; otherwise both
        // state and limit must reach the threshold, so confidences of 0.75 and 0.6 against 0.7
        // yield null.
        return state.currentSpeedLimit.takeIf {
            it.value != null && (
                state.currentSpeedLimitIsLastKnown ||
                    (state.confidence.isAtLeast(minimumConfidence) &&
                        it.confidence.isAtLeast(minimumConfidence))
                )
        }
    }

    fun upcoming(state: DrivingAssistState): List<SpeedLimitChangeInfo> =
        state.upcomingChanges.filter {
            // Changes also need the nested limit's own confidence to reach the threshold and a
            // non-null value.
            state.confidence.isAtLeast(minimumConfidence) &&
                it.confidence.isAtLeast(minimumConfidence) &&
                it.speedLimit.confidence.isAtLeast(minimumConfidence) &&
                it.speedLimit.value != null
        }

    fun roadWorks(state: DrivingAssistState): List<UpcomingRoadWork> =
        state.upcomingRoadWorks.filter {
            state.confidence.isAtLeast(minimumConfidence) &&
                it.confidence.isAtLeast(minimumConfidence)
        }

    fun safetyZones(state: DrivingAssistState): List<UpcomingSafetyZone> =
        state.upcomingSafetyZones.filter {
            state.confidence.isAtLeast(minimumConfidence) &&
                it.confidence.isAtLeast(minimumConfidence)
        }

    /**
     * Unknown confidence fails even when the threshold is 0.0.
     */
    private fun ProviderConfidence.isAtLeast(threshold: Double): Boolean =
        isKnown && value >= threshold

    private companion object {
        const val DEFAULT_MINIMUM_CONFIDENCE = 0.7
    }
}
