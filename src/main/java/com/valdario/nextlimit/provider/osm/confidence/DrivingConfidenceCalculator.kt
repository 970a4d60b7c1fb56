package com.valdario.nextlimit.provider.osm.confidence

import com.valdario.nextlimit.core.model.MatchedRoadSegment
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import javax.inject.Inject

/**
 * Combines map-match, speed-limit and direction confidence into confidence
 * estimates for the current and upcoming road segments.
 */
class DrivingConfidenceCalculator @Inject constructor() {
    /**
     * Confidence in the road segment currently occupied by the vehicle, the
     * speed restriction inferred for it by the provider, and its digitized
     * direction.
     */
    fun current(
        match: MatchedRoadSegment,
        speedLimit: SpeedLimitInfo,
    ): ProviderConfidence = minimumKnown(
        match.confidence,
        speedLimit.confidence,
        directionConfidence(match.directionMatch),
    )

    /**
     * Confidence in an upcoming segment, including the current match, the
     * path leading to it, and the upcoming road restriction.
     */
    fun upcoming(
        match: MatchedRoadSegment,
        speedLimit: SpeedLimitInfo,
        pathConfidence: ProviderConfidence,
    ): ProviderConfidence = minimumKnown(
        match.confidence,
        speedLimit.confidence,
        directionConfidence(match.directionMatch),
        pathConfidence,
    )

    /** Scales direction agreement into a confidence value clamped to [0, 1]. */
    private fun directionConfidence(directionMatch: Double) =
        ProviderConfidence(
            value = (
                MINIMUM_DIRECTION_CONFIDENCE +
                    directionMatch * DIRECTION_CONFIDENCE_RANGE
            ).coerceIn(0.0, 1.0),
        )

    /** Returns the lowest confidence, or NONE when any value is unknown. */
    private fun minimumKnown(vararg values: ProviderConfidence): ProviderConfidence =
        if (values.any { !it.isKnown }) {
            // One unknown input makes the whole result unknown instead of being skipped, so a
            // missing signal never raises confidence.
            ProviderConfidence.NONE
        } else {
            // The weakest known input bounds the result, e.g. match 0.9, limit 0.8, direction 0.72
            // gives 0.72.
            ProviderConfidence(values.minOf { it.value })
        }
}
