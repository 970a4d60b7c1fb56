package com.valdario.nextlimit.core.domain

/** Imports an offline dataset described by an import request. */
interface OfflineDatasetImporter {
    /**
     * Backticks are needed because import is a Kotlin keyword.
     */
    suspend fun `import`(
        request: OfflineDatasetImportRequest,
        onProgress: suspend (OfflineDatasetImportProgress) -> Unit,
    ): OfflineDatasetImportResult
}
