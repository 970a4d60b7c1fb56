/*
 * Two travel directions along an OSM way; the enum holds no other data.
 */
package com.valdario.nextlimit.provider.osm.road

import java.util.Locale

internal object RoadContinuationPolicy {
    fun preferredForwardCandidates(
        current: RoadSegment,
        candidates: List<RoadSegment>,
    ): List<RoadSegment> {
        val sameWay = candidates.filter { candidate -> candidate.wayId == current.wayId }
        if (sameWay.isNotEmpty()) return sameWay

        // Prefer staying on the mainline at a fork; otherwise keep every candidate.
        val mainlineCandidates = mainlineCandidatesAtFork(current, candidates)
        return mainlineCandidates.ifEmpty { candidates }
    }

    fun mainlineCandidatesAtFork(
        current: RoadSegment,
        candidates: List<RoadSegment>,
    ): List<RoadSegment> {
        val currentRoadClass = current.highway.normalizedRoadClass()
        if (currentRoadClass !in CONTROLLED_ACCESS_MAINLINE_CLASSES) return emptyList()

        // Only candidates starting at the current segment's end node count as the mainline.
        return candidates.filter { candidate ->
            candidate.fromNodeId == current.toNodeId &&
                candidate.highway.normalizedRoadClass() == currentRoadClass
        }
    }

    fun isExitTransition(
        current: RoadSegment,
        candidate: RoadSegment,
    ): Boolean {
        val currentRoadClass = current.highway.normalizedRoadClass()
        if (currentRoadClass !in CONTROLLED_ACCESS_MAINLINE_CLASSES) return false
        if (candidate.fromNodeId != current.toNodeId) return false
        // Example: " Motorway " normalizes to motorway, so only a joining motorway_link counts as
        // an exit.
        return candidate.highway.normalizedRoadClass() == "${currentRoadClass}_link"
    }
}

private val CONTROLLED_ACCESS_MAINLINE_CLASSES = setOf("motorway", "trunk")

private fun String.normalizedRoadClass(): String = trim().lowercase(Locale.ROOT)
