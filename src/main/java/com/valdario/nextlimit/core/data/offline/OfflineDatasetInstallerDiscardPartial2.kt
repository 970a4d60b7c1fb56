package com.valdario.nextlimit.core.data.offline

import java.io.File

/**
 * Deletes temporary files whose names start with "<packageId>." and end with ".part"; a null
 * listing counts as no files.
 */
private suspend fun OfflineDatasetInstaller.discardPartialFiles(packageId: String) {
  require(PACKAGE_ID_PATTERN.matches(packageId))
  val prefix = "$packageId."
  temporaryDirectory.listFiles { file -> file.name.startsWith(prefix) && file.name.endsWith(".part") }
    .orEmpty()
    .forEach(File::delete)
}
