package com.valdario.nextlimit.core.data.offline

import com.valdario.nextlimit.core.domain.OfflineDatasetImportProgress
import kotlin.Unit

/**
 * Wraps a domain import-progress update in an Indexing event and passes it to the progress
 * callback.
 */
private suspend fun reportIndexingProgress(
  progress: OfflineDatasetImportProgress,
  onProgress: suspend (OfflineInstallProgress) -> Unit,
) {
  onProgress(OfflineInstallProgress.Indexing(progress))
}
