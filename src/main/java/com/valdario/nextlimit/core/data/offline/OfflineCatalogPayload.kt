/*
 * Mirrors the catalog JSON with every field nullable, so validation can reject missing values.
 */
package com.valdario.nextlimit.core.data.offline

import java.time.Instant

internal data class OfflineCatalogPayload(
    val version: Int?,
    val region: String?,
    val generatedAt: Instant?,
    val count: Int?,
    val packages: List<OfflinePackagePayload>?,
)
