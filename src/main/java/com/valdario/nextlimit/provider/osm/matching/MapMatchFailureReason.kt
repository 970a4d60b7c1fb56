/*
 * Lists the reasons a map-matching attempt can end without a matched segment.
 */
package com.valdario.nextlimit.provider.osm.matching

enum class MapMatchFailureReason {
    LOCATION_UNAVAILABLE,
    OUTLIER,
    NO_CANDIDATE,
    LOW_CONFIDENCE,
}
