package com.valdario.nextlimit.core.model

import java.time.Instant

/** The packages that the offline data server offers, as its catalog lists them. */
data class OfflineCatalog(
    val version: Int,
    val region: String? = null,
    val generatedAt: Instant? = null,
    val count: Int? = null,
    val packages: List<OfflinePackage> = emptyList(),
) {
    companion object {
        /** No catalog known yet. */
        val EMPTY = OfflineCatalog(version = 0)
    }
}
