/*
 * Turns a catalog JSON string into a validated OfflineCatalog and picks which catalog to use among
 * remote, cached and bundled copies. Gson parses the payload, then every package is validated,
 * with format, compression and country codes filled from defaults where the rules allow. Any
 * exception from Gson, requireNotNull, require or error is caught by runCatching, so callers get
 * either a catalog or null.
 */
package com.valdario.nextlimit.core.data.offline

import com.valdario.nextlimit.core.data.road.dynamicRoadDataGson
import com.valdario.nextlimit.core.model.OfflineCatalog
import com.valdario.nextlimit.core.model.OfflinePackage
import com.valdario.nextlimit.core.model.OfflinePackageCompression
import com.valdario.nextlimit.core.model.OfflinePackageFormat

/**
 * Exactly two uppercase ASCII letters: "DE" matches, while "de" or "DEU" do not.
 */
private val COUNTRY_PACKAGE_ID_PATTERN = Regex("^[A-Z]{2}$")

private const val FORMAT_OSM_PBF = "osm_pbf"
private const val FORMAT_NEXTLIMIT_SQLITE = "nextlimit_sqlite"
private const val COMPRESSION_NONE = "none"
private const val COMPRESSION_GZIP = "gzip"
private const val OSM_PBF_SUFFIX = ".osm.pbf"

// Returns null when the payload cannot be parsed or fails validation.
fun parseOfflineCatalog(payload: String): OfflineCatalog? = runCatching {
    val parsed = dynamicRoadDataGson.fromJson(payload, OfflineCatalogPayload::class.java)
    // One invalid package throws and discards the whole catalog instead of being skipped.
    val packages = parsed.packages.orEmpty().map(::validatedOfflinePackage)
    require(packages.isNotEmpty()) { "Offline catalog contains no package" }
    OfflineCatalog(
        version = requireNotNull(parsed.version),
        region = parsed.region?.takeIf(String::isNotBlank),
        generatedAt = parsed.generatedAt,
        count = parsed.count,
        packages = packages,
    )
}.getOrNull()

/**
 * The first non-null catalog wins with no version comparison, so a remote catalog is used even
 * when the cached one is newer.
 */
fun selectOfflineCatalog(
    remote: OfflineCatalog?,
    cached: OfflineCatalog?,
    bundled: OfflineCatalog?,
): OfflineCatalog? = remote ?: cached ?: bundled

private fun validatedOfflinePackage(value: OfflinePackagePayload): OfflinePackage {
    val id = requireNotNull(value.id)
    val file = requireNotNull(value.file)
    // Format is resolved first because the default for a missing compression depends on it.
    val format = value.format.toPackageFormat(file)
    val compression = value.compression.toPackageCompression(format)
    // An empty or missing country list falls back to the id when it looks like a country code, and
    // installedSize takes precedence over installedSizeBytes.
    return OfflinePackage(
        id = id,
        name = requireNotNull(value.name),
        iso3166_1 = value.iso3166_1.orEmpty().ifEmpty { id.toIsoFallback() },
        geofabrikRegionId = value.geofabrikRegionId,
        file = file,
        checksumFile = requireNotNull(value.checksumFile),
        size = requireNotNull(value.size),
        generatedAt = value.generatedAt,
        version = value.version,
        format = format,
        compression = compression,
        schemaVersion = value.schemaVersion,
        installedSize = value.installedSize ?: value.installedSizeBytes,
    )
}

private fun String.toIsoFallback(): List<String> = if (COUNTRY_PACKAGE_ID_PATTERN.matches(this)) {
    listOf(this)
} else {
    emptyList()
}

private fun String?.toPackageFormat(file: String): OfflinePackageFormat =
    when (this?.trim()?.lowercase()) {
        // A missing format is inferred only from the file name, compared case-insensitively:
        // "monaco.OSM.PBF" becomes OSM_PBF, while "monaco.db" throws.
        null -> {
            require(file.lowercase().endsWith(OSM_PBF_SUFFIX)) { "Package format is required" }
            OfflinePackageFormat.OSM_PBF
        }
        FORMAT_OSM_PBF -> OfflinePackageFormat.OSM_PBF
        FORMAT_NEXTLIMIT_SQLITE -> OfflinePackageFormat.NEXTLIMIT_SQLITE
        else -> error("Unsupported offline package format")
    }

private fun String?.toPackageCompression(
    format: OfflinePackageFormat,
): OfflinePackageCompression =
    when (this?.trim()?.lowercase()) {
        // Only OSM_PBF packages may omit compression and then get NONE; a NEXTLIMIT_SQLITE package
        // without it fails.
        null -> {
            require(format == OfflinePackageFormat.OSM_PBF) {
                "Package compression is required"
            }
            OfflinePackageCompression.NONE
        }
        COMPRESSION_NONE -> OfflinePackageCompression.NONE
        COMPRESSION_GZIP -> OfflinePackageCompression.GZIP
        else -> error("Unsupported offline package compression")
    }
