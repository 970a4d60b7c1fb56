/*
 * Holds the raw fields of one offline package description. Every field is nullable, so absent
 * values must be checked before use.
 */
package com.valdario.nextlimit.core.data.offline

import java.time.Instant

internal data class OfflinePackagePayload(
    val id: String?,
    val name: String?,
    val iso3166_1: List<String>?,
    val geofabrikRegionId: String?,
    val file: String?,
    val checksumFile: String?,
    val size: Long?,
    val generatedAt: Instant?,
    val version: String?,
    val format: String?,
    val compression: String?,
    val schemaVersion: Int?,
    val installedSize: Long?,
    val installedSizeBytes: Long?,
)
