/*
 * Describes a patch package that turns dataset fromVersion into toVersion, validated when it is
 * built.
 */
package com.valdario.nextlimit.core.model

data class OfflineDatasetDiff(
    val fromVersion: String,
    val toVersion: String,
    val sizeBytes: Long,
    val checksumSha256: String,
    val packageUrl: String,
) {
    /**
     * Each failing require throws IllegalArgumentException, so an invalid diff is never
     * constructed.
     */
    init {
        require(fromVersion.isNotBlank() && toVersion.isNotBlank())
        require(sizeBytes > 0)
        require(checksumSha256.isSha256())
        require(packageUrl.isNotBlank())
    }
}
