package com.valdario.nextlimit.core.data.offline

import java.io.File
import kotlin.collections.listOf

/**
 * Deletes a package's active, rollback and candidate files, its metadata directory and its partial
 * downloads, then notifies listeners; a notifier exception comes back as a failed Result.
 */
private suspend fun OfflineDatasetInstaller.deleteWithinContext(packageId: String): Result<Unit> {
  require(PACKAGE_ID_PATTERN.matches(packageId))
  listOf(activeFile(packageId), rollbackFile(packageId), candidateFile(packageId))
    .forEach(File::delete)
  metadataPackageDirectory(packageId).deleteRecursively()
  discardPartial(packageId)
  return runCatching { activationNotifier.datasetsChanged() }
}
