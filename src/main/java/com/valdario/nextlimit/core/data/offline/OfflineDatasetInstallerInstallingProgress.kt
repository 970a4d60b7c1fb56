package com.valdario.nextlimit.core.data.offline

import kotlin.Unit
import kotlin.ranges.coerceAtMost

private suspend fun reportInstallingProgress(
  writtenBytes: Long,
  installedSize: Long,
  onProgress: suspend (OfflineInstallProgress) -> Unit,
) {
  // Writing covers the first 95 percent; the rest is left for the final steps.
  onProgress(
    OfflineInstallProgress.Installing(
      ((writtenBytes.toDouble() / installedSize) * 95).toInt().coerceAtMost(95),
    ),
  )
}
