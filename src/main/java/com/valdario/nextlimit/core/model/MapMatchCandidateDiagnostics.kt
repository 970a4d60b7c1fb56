/*
 * Figures for one map-matching candidate: its road distance, direction match and score.
 */
package com.valdario.nextlimit.core.model

data class MapMatchCandidateDiagnostics(
    val segmentId: String,
    val distanceFromRoadMeters: Double,
    val directionMatch: Double,
    val score: Double
)
