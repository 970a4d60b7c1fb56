/*
 * Suspending contract for downloading a dataset package into a file while reporting progress, and
 * for fetching its checksum string.
 */
package com.valdario.nextlimit.core.data.offline

import java.io.File

interface DatasetPackageSource {
    suspend fun download(
        url: String,
        target: File,
        expectedSizeBytes: Long,
        onProgress: suspend (Long) -> Unit
    )

    suspend fun fetchChecksum(url: String, expectedFileName: String): String
}
