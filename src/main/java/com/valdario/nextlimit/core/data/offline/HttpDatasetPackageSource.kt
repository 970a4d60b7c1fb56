/*
 * Downloads offline map packages over HTTP into a file, continuing an existing partial file when
 * the server honors a byte range, and fetches a checksum text for a package. The download method
 * checks the URL, works out how much is already on disk, checks free space, then streams the body
 * in 64 KiB chunks while reporting progress every MiB and logging every ten percent. The checksum
 * method reads a reply of at most 4096 bytes and passes the text to parseSha256Sum with the
 * expected file name. Both run on the IO dispatcher and disconnect in a finally block.
 */
package com.valdario.nextlimit.core.data.offline

import android.util.Log
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.model.OfflineMapError
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.ranges.coerceAtMost
import kotlin.text.Charsets
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Singleton
class HttpDatasetPackageSource @Inject constructor(
    endpoint: OfflineDataEndpoint,
    private val dispatchers: DispatcherProvider,
) : DatasetPackageSource {
    private val urls = OfflineDataUrlFactory(endpoint)

    override suspend fun download(
        url: String,
        target: File,
        expectedSizeBytes: Long,
        onProgress: suspend (Long) -> Unit,
    ) = withContext(dispatchers.io) {
        // A rejected URL throws IllegalArgumentException before any directory is created or
        // connection is opened.
        require(urls.isAllowedDownloadUrl(url)) { "Unexpected offline package URL" }
        target.parentFile?.mkdirs()
        var resumeOffset = resumeOffset(target, expectedSizeBytes)
        // Only the missing bytes plus a 16 MiB reserve must be free; for example, a 100 MiB
        // package with 40 MiB already present needs 76 MiB usable.
        ensureStorage(target.parentFile, expectedSizeBytes - resumeOffset)
        // A file already at the catalog size skips the network and is reported as complete.
        if (resumeOffset == expectedSizeBytes) {
            onProgress(resumeOffset)
            return@withContext
        }

        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = PACKAGE_READ_TIMEOUT_MILLIS
            // Identity encoding keeps the streamed byte count in the same units as
            // expectedSizeBytes and the Range offset.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (resumeOffset > 0) connection.setRequestProperty("Range", "bytes=$resumeOffset-")
            val statusCode = connection.responseCode
            // Any other status fails the download, including a refused range.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL) {
                throw IOException("Offline package HTTP $statusCode")
            }
            // Without a partial response the server sent the whole file, so start over.
            val append = statusCode == HttpURLConnection.HTTP_PARTIAL && resumeOffset > 0
            // A 200 reply to a ranged request carries the whole body, so opening without append
            // truncates the old partial file.
            if (!append) resumeOffset = 0L
            Log.i("NextLimitOffline", "event=download_start url=$url offset=$resumeOffset size=$expectedSizeBytes")
            var bytesWritten = resumeOffset
            var lastProgressReport = resumeOffset
            // Starting the bucket at the resume point avoids logging again the percentages passed
            // before resuming.
            var lastLoggedPercent = bytesWritten.progressBucket(expectedSizeBytes)
            FileOutputStream(target, append).buffered().use { output ->
                connection.inputStream.buffered().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // Cancellation is checked once per chunk, between reads.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        bytesWritten += read
                        // The check runs after the write, so at most one extra chunk reaches the
                        // file before the IllegalStateException.
                        if (bytesWritten > expectedSizeBytes) error("Offline package exceeds catalog size")
                        // The callback fires once at least 1,048,576 bytes have arrived since the
                        // last report.
                        if (bytesWritten - lastProgressReport >= PROGRESS_STEP_BYTES) {
                            onProgress(bytesWritten)
                            lastProgressReport = bytesWritten
                        }
                        val progressBucket = bytesWritten.progressBucket(expectedSizeBytes)
                        if (progressBucket > lastLoggedPercent) {
                            lastLoggedPercent = progressBucket
                            Log.i("NextLimitOffline", "event=download_progress bytes=$bytesWritten size=$expectedSizeBytes percent=${(bytesWritten * 100 / expectedSizeBytes).coerceAtMost(100)}")
                        }
                    }
                    output.flush()
                    // The final report comes after the flush, so the callback sees the full count
                    // even when the last step was under 1 MiB.
                    onProgress(bytesWritten)
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    override suspend fun fetchChecksum(
        url: String,
        expectedFileName: String,
    ): String = withContext(dispatchers.io) {
        require(urls.isAllowedDownloadUrl(url)) { "Unexpected offline checksum URL" }
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CHECKSUM_READ_TIMEOUT_MILLIS
            connection.readTimeout = CHECKSUM_READ_TIMEOUT_MILLIS
            val responseCode = connection.responseCode
            // Any 2xx status is accepted here, unlike the download, which takes only 200 and 206.
            if (responseCode !in 200..299) {
                throw IOException("Offline checksum HTTP $responseCode")
            }
            val content = connection.inputStream.use(::readChecksumPayload)
            parseSha256Sum(content, expectedFileName)
        } finally {
            connection.disconnect()
        }
    }

    private fun ensureStorage(directory: File?, remainingBytes: Long) {
        val requiredFreeBytes = remainingBytes + STORAGE_RESERVE_BYTES
        // A missing parent directory counts as zero usable space.
        if ((directory?.usableSpace ?: 0L) < requiredFreeBytes) {
            throw OfflineInstallException(OfflineMapError.INSUFFICIENT_STORAGE)
        }
    }

    private fun readChecksumPayload(input: InputStream): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(CHECKSUM_BUFFER_SIZE)
        var totalBytes = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            totalBytes += read
            // The cap is checked before writing, so a 4097-byte reply fails and the output never
            // holds more than 4096 bytes.
            if (totalBytes > MAXIMUM_CHECKSUM_BYTES) error("Checksum response is too large")
            output.write(buffer, 0, read)
        }
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * Integer division gives tens-of-percent buckets; for example, 37 of 100 bytes gives 3700 /
     * 100 / 10 = 3.
     */
    private fun Long.progressBucket(total: Long): Int = (this * 100 / total / LOG_PROGRESS_PERCENT_STEP).toInt()

    private companion object {
        const val BUFFER_SIZE = 64 * 1024
        const val CHECKSUM_BUFFER_SIZE = 256
        const val CHECKSUM_READ_TIMEOUT_MILLIS = 15_000
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val LOG_PROGRESS_PERCENT_STEP = 10
        const val MAXIMUM_CHECKSUM_BYTES = 4096
        const val PACKAGE_READ_TIMEOUT_MILLIS = 120_000
        const val PROGRESS_STEP_BYTES = 1024L * 1024L
        const val STORAGE_RESERVE_BYTES = 16L * 1024L * 1024L
    }
}
