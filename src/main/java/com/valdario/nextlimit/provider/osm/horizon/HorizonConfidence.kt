/*
 * Helpers shared by the horizon code: mapping a way's direction to a travel direction, and
 * combining several confidences into one.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.TravelDirection
import com.valdario.nextlimit.provider.osm.road.OsmWayDirection

/**
 * The when covers both directions, so any new direction value must be added here.
 */
internal fun OsmWayDirection.toTravelDirection(): TravelDirection = when (this) {
    OsmWayDirection.FORWARD -> TravelDirection.FORWARD
    OsmWayDirection.BACKWARD -> TravelDirection.BACKWARD
}

// Any unknown confidence makes the combined result unknown; otherwise the lowest value wins.
internal fun minimumConfidence(vararg values: ProviderConfidence): ProviderConfidence {
    if (values.any { !it.isKnown }) {
        return ProviderConfidence.NONE
    }

    // Callers must pass at least one value; with none, minOf throws NoSuchElementException.
    val minimum =
        values.minOf { value ->
            value.value
        }

    return ProviderConfidence(minimum)
}
