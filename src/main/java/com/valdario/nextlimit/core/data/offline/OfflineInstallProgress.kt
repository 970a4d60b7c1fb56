/*
 * Describes the stages of installing an offline dataset, each carrying its own progress data.
 */
package com.valdario.nextlimit.core.data.offline

import com.valdario.nextlimit.core.domain.OfflineDatasetImportProgress

sealed interface OfflineInstallProgress {
    data class Downloading(
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : OfflineInstallProgress

    data object Verifying : OfflineInstallProgress

    data class Indexing(
        val progress: OfflineDatasetImportProgress,
    ) : OfflineInstallProgress

    data class Installing(
        val progressPercent: Int,
    ) : OfflineInstallProgress {
        init {
            // Constructing Installing with a value outside 0 to 100, such as 101, throws
            // IllegalArgumentException.
            require(progressPercent in 0..100)
        }
    }
}
