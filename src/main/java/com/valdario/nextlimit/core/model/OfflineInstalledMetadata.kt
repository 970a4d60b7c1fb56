package com.valdario.nextlimit.core.model

import java.time.Instant

/** What is recorded of an installed region package, next to its dataset. */
data class OfflineInstalledMetadata(
    val id: String,
    val name: String,
    val iso3166_1: List<String>,
    val file: String,
    val size: Long,
    val generatedAt: Instant?,
    val version: String?,
    val installedAt: Instant,
    val checksumSha256: String,
    val indexedSizeBytes: Long,
    val schemaVersion: Int,
) {
    /** Same rule as [OfflinePackage.releaseId]. */
    val releaseId: String
        get() = version ?: generatedAt?.toString() ?: "unversioned"
}

/**
 * True when this package is another release of the installed one and not an older one: when both
 * carry a generation time, the package must be the later.
 */
fun OfflinePackage.isUpdateFor(installed: OfflineInstalledMetadata): Boolean {
    if (id != installed.id || releaseId == installed.releaseId) return false
    val available = generatedAt ?: return true
    val current = installed.generatedAt ?: return true
    return available.isAfter(current)
}
