/*
 * Groups a region's temporary speed restrictions and road-work zones under a region id and
 * version, both checked as non-blank at construction.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

data class DynamicRoadDataBundle(
    val regionId: String,
    val version: String,
    val generatedAt: Instant,
    val restrictions: List<TemporarySpeedRestriction> = emptyList(),
    val roadWorks: List<RoadWorkZone> = emptyList()
) {
    init {
        require(regionId.isNotBlank())
        require(version.isNotBlank())
    }

    companion object {
        /**
         * Uses "none" for both ids so the blank checks pass, and leaves both lists empty.
         */
        val EMPTY = DynamicRoadDataBundle(
            regionId = "none",
            version = "none",
            generatedAt = Instant.EPOCH
        )
    }
}
