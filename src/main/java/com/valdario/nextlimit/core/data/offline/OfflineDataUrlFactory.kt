/*
 * Builds the catalog URL and package-file URLs against the endpoint's base URI, and checks whether
 * a given URL may be downloaded. Package file names must pass isSafeOfflineFileName, or resolving
 * them throws IllegalArgumentException.
 */
package com.valdario.nextlimit.core.data.offline

import com.valdario.nextlimit.core.model.isSafeOfflineFileName
import java.net.URI

internal class OfflineDataUrlFactory(private val endpoint: OfflineDataEndpoint) {

  val catalogUrl: String
    get() = endpoint.baseUri.resolve(CATALOG_FILE).toString()

  fun packageUrl(fileName: String): String = resolvePackageFile(fileName)

  fun checksumUrl(fileName: String): String = resolvePackageFile(fileName)

  // Accepts only plain HTTPS URLs naming a safe file directly under the packages directory.
  fun isAllowedDownloadUrl(url: String): Boolean {
    // URI.create throws on malformed input, so the failure becomes a plain rejection.
    val candidate = runCatching { URI.create(url) }.getOrNull() ?: return false
    val packagesRoot = endpoint.baseUri.resolve(PACKAGES_DIRECTORY)
    // The host is compared ignoring case, but the port must match exactly, so an explicit 443
    // differs from an omitted port (-1).
    return candidate.scheme == "https" &&
      candidate.host.equals(packagesRoot.host, ignoreCase = true) &&
      candidate.port == packagesRoot.port &&
      candidate.query == null &&
      candidate.fragment == null &&
      candidate.path.startsWith(packagesRoot.path) &&
      candidate.path.removePrefix(packagesRoot.path).isSafeOfflineFileName()
  }

  private fun resolvePackageFile(fileName: String): String {
    require(fileName.isSafeOfflineFileName()) { "Unsafe offline package file name" }
    return endpoint.baseUri.resolve(PACKAGES_DIRECTORY + fileName).toString()
  }

  private companion object {
    const val CATALOG_FILE = "catalog.json"
    const val PACKAGES_DIRECTORY = "packages/"
  }
}
