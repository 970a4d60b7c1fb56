package com.valdario.nextlimit.core.data.offline

import kotlin.Unit

/**
 * Passes the running byte count to the callback as a Downloading event, with the request's
 * expected size as the total.
 */
private suspend fun reportDownloadProgress(
  downloadedBytes: Long,
  request: OfflineInstallRequest,
  onProgress: suspend (OfflineInstallProgress) -> Unit,
) {
  onProgress(
    OfflineInstallProgress.Downloading(
      downloadedBytes = downloadedBytes,
      totalBytes = request.expectedSizeBytes,
    ),
  )
}
