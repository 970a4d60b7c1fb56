/*
 * Describes one offline package to download and rejects any field combination that does not fit
 * its format when it is built. A raw OSM PBF file must be uncompressed, with no installed size or
 * schema version. A database package must be gzip-compressed, with a positive installed size and
 * schema version 2.
 */
package com.valdario.nextlimit.core.data.offline

import com.valdario.nextlimit.core.model.OfflinePackageCompression
import com.valdario.nextlimit.core.model.OfflinePackageFormat
import com.valdario.nextlimit.core.model.isSafeOfflineFileName
import java.time.Instant

data class OfflineInstallRequest(
  val packageId: String,
  val packageName: String,
  val isoCountryCodes: List<String>,
  val fileName: String,
  val checksumFileName: String,
  val packageUrl: String,
  val checksumUrl: String,
  val expectedSizeBytes: Long,
  val expectedInstalledSizeBytes: Long?,
  val expectedSchemaVersion: Int?,
  val format: OfflinePackageFormat,
  val compression: OfflinePackageCompression,
  val generatedAt: Instant?,
  val version: String?,
) {
  init {
    // Regex matching checks the whole id, not just a substring.
    require(packageId.matches(PACKAGE_ID_PATTERN))
    require(packageName.isNotBlank())
    require(isoCountryCodes.isNotEmpty())
    require(fileName.isSafeOfflineFileName())
    require(checksumFileName.isSafeOfflineFileName())
    require(expectedSizeBytes > 0L)
    when (format) {
      OfflinePackageFormat.OSM_PBF -> {
        // Lowercasing first lets names such as "Map.OSM.PBF" pass the suffix check.
        require(fileName.lowercase().endsWith(".osm.pbf"))
        require(compression == OfflinePackageCompression.NONE)
        require(expectedInstalledSizeBytes == null)
        require(expectedSchemaVersion == null)
      }
      OfflinePackageFormat.NEXTLIMIT_SQLITE -> {
        require(fileName.lowercase().endsWith(".sqlite.gz"))
        require(compression == OfflinePackageCompression.GZIP)
        require(expectedInstalledSizeBytes != null && expectedInstalledSizeBytes > 0L)
        require(expectedSchemaVersion == 2)
      }
    }
  }

  /**
   * Worked out on each read: version wins, then the timestamp's text, then "unversioned".
   */
  val releaseId: String
    get() = version ?: generatedAt?.toString() ?: "unversioned"
}
