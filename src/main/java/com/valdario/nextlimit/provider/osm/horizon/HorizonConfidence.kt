package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.TravelDirection
import com.valdario.nextlimit.provider.osm.road.OsmWayDirection

private const val AMBIGUOUS_BRANCH_CONFIDENCE = 0.35
private const val WAY_CHANGE_CONFIDENCE = 0.9
/**
 * Below AMBIGUOUS_BRANCH_CONFIDENCE, so an improbable turn ranks lower than a merely ambiguous
 * branch.
 */
private const val IMPROBABLE_TURN_CONFIDENCE = 0.25
private const val MAXIMUM_DEPTH_CONFIDENCE_PENALTY = 0.1
private const val MAXIMUM_DIAGNOSTIC_SEGMENT_IDS = 32

private const val MINIMUM_PROBABLE_TURN_CONFIDENCE = 0.85
private const val MAXIMUM_PROBABLE_TURN_DEGREES = 60.0

private const val MINIMUM_TURN_SEPARATION_DEGREES = 20.0
private const val TURN_CONFIDENCE_RANGE = 0.15

/**
 * The mapping is exhaustive over OsmWayDirection, so adding an enum value breaks compilation here
 * until it is mapped.
 */
internal fun OsmWayDirection.toTravelDirection(): TravelDirection = when (this) {
    OsmWayDirection.FORWARD -> TravelDirection.FORWARD
    OsmWayDirection.BACKWARD -> TravelDirection.BACKWARD
}

// Any unknown confidence makes the combined result unknown; otherwise the lowest value wins.
internal fun minimumConfidence(vararg values: ProviderConfidence): ProviderConfidence {
    // Checked before taking the minimum, so an unknown value, whose numeric value is meaningless,
    // never enters the comparison.
    if (values.any { !it.isKnown }) {
        return ProviderConfidence.NONE
    }

    // With no arguments, minOf throws NoSuchElementException, so callers pass at least one
    // confidence.
    val minimum =
        values.minOf { value ->
            value.value
        }

    return ProviderConfidence(minimum)
}
