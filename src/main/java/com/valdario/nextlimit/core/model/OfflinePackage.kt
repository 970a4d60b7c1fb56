/*
 * Describes one downloadable offline package and checks it at construction, so every instance
 * already obeys its format's rules. The id, country codes and both file names are checked first.
 * The format then fixes the file suffix, the compression, the schema version and whether an
 * installed size is given, and releaseId gives one label for the release.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant
import java.util.Locale

data class OfflinePackage(
    val id: String,
    val name: String,
    val iso3166_1: List<String> = emptyList(),
    val geofabrikRegionId: String? = null,
    val file: String,
    val checksumFile: String,
    val size: Long,
    val generatedAt: Instant? = null,
    val version: String? = null,
    val format: OfflinePackageFormat = OfflinePackageFormat.OSM_PBF,
    val compression: OfflinePackageCompression = OfflinePackageCompression.NONE,
    val schemaVersion: Int? = null,
    val installedSize: Long? = null
) {
    init {
        require(REGION_ID_PATTERN.matches(id))
        require(name.isNotBlank())
        require(iso3166_1.isNotEmpty())
        require(iso3166_1.all(COUNTRY_CODE_PATTERN::matches))
        require(file.isSafeOfflineFileName())
        require(checksumFile.isSafeOfflineFileName())
        require(size > 0L)
        require(version == null || version.isNotBlank())
        // Suffix checks lower-case with Locale.ROOT, so "Berlin.OSM.PBF" passes for OSM_PBF.
        when (format) {
            OfflinePackageFormat.OSM_PBF -> {
                require(file.lowercase(Locale.ROOT).endsWith(".osm.pbf"))
                require(compression == OfflinePackageCompression.NONE)
                require(schemaVersion == null)
                require(installedSize == null)
            }
            OfflinePackageFormat.NEXTLIMIT_SQLITE -> {
                require(file.lowercase(Locale.ROOT).endsWith(".sqlite.gz"))
                require(compression == OfflinePackageCompression.GZIP)
                require(schemaVersion == 2)
                require(installedSize != null && installedSize > 0L)
            }
        }
    }

    /**
     * Uses version first, then generatedAt's ISO-8601 text, then a fixed label, so packages
     * lacking both share "unversioned".
     */
    val releaseId: String
        get() = version ?: generatedAt?.toString() ?: "unversioned"
}
