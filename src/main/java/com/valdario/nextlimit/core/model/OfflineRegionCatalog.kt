package com.valdario.nextlimit.core.model

import java.time.Instant

data class OfflineRegionCatalog(
    val version: Int,
    val generatedAt: Instant,
    val regions: List<OfflineRegion>
) {
    init {
        // A version of zero or below throws IllegalArgumentException when the catalog is built.
        require(version > 0)
        // Two regions with the same id make the catalog fail to construct.
        require(regions.distinctBy(OfflineRegion::id).size == regions.size)
    }

    companion object {
        /**
         * Uses version 1 because the init check rejects zero.
         */
        val EMPTY = OfflineRegionCatalog(
            version = 1,
            generatedAt = Instant.EPOCH,
            regions = emptyList()
        )
    }
}
