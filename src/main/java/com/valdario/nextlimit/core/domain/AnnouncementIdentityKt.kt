/*
 * Turns road positions into normalized route keys prefixed by segment: or road:, used for both
 * aliases and primary keys.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.RoadPosition
import java.text.Normalizer

internal const val ROAD_KEY_PREFIX = "road:"

private val consecutiveWhitespace = Regex("\\s+")

/**
 * Adds both keys from each position, so a position with a segment and a name contributes two
 * aliases.
 */
internal fun routeKeys(vararg positions: RoadPosition?): Set<String> = buildSet {
    positions.forEach { position ->
        normalizeRouteValue(position?.segmentId)?.let { add("segment:$it") }
        normalizeRouteValue(position?.roadName)?.let { add("$ROAD_KEY_PREFIX$it") }
    }
}

/**
 * The segment id wins over the road name. Returns null when neither normalizes to text.
 */
internal fun RoadPosition?.routeKey(): String? {
    normalizeRouteValue(this?.segmentId)?.let { return "segment:$it" }
    normalizeRouteValue(this?.roadName)?.let { return "$ROAD_KEY_PREFIX$it" }
    return null
}

/**
 * NFC, trimming, collapsing whitespace and lowercasing make " Main  Street" equal "main street".
 * Blank input becomes null.
 */
private fun normalizeRouteValue(value: String?): String? {
    val normalized = value
        ?.let { Normalizer.normalize(it, Normalizer.Form.NFC) }
        ?.trim()
        ?.replace(consecutiveWhitespace, " ")
        ?.lowercase()
        ?.takeIf(String::isNotEmpty)
    return normalized
}

internal const val DEFAULT_ANCHOR_TOLERANCE_METERS = 50L
