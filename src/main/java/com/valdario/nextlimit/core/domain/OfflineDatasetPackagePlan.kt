/*
 * Describes the chosen download: either the full package, or a diff that applies on top of
 * fromVersion.
 */
package com.valdario.nextlimit.core.domain

data class OfflineDatasetPackagePlan(
    val packageUrl: String,
    val sizeBytes: Long,
    val checksumSha256: String,
    val isDiff: Boolean,
    val fromVersion: String? = null,
)
