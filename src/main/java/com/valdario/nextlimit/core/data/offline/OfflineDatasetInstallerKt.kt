/*
 * Verifies, resumes, extracts and installs downloaded offline datasets. A downloaded file is
 * checked against a digest parsed from sha256sum-style text, and its leading bytes are sniffed
 * according to the package format. Gzip packages are then extracted under a strict size bound with
 * progress callbacks. switchDatasetAtomically moves the candidate into place, keeping the previous
 * dataset as a rollback until the metadata has also been moved.
 */
package com.valdario.nextlimit.core.data.offline

import android.util.Log
import com.valdario.nextlimit.core.model.OfflinePackageFormat
import com.valdario.nextlimit.core.model.isSafeOfflineFileName
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Accepts 2 to 32 characters: an uppercase letter or digit first, then uppercase letters, digits
 * or hyphens, so "DE-BW" matches while "A" and "de" do not.
 */
internal val PACKAGE_ID_PATTERN = "^[A-Z0-9][A-Z0-9-]{1,31}$".toRegex()

private const val UNVERSIONED_RELEASE = "unversioned"

private const val LOG_TAG = "NextLimitOffline"

private const val SQLITE_GZIP_SUFFIX = ".sqlite.gz"

private const val OSM_PBF_SUFFIX = ".osm.pbf"

private const val MOBILE_SCHEMA_VERSION = 2

private const val EXTRACTION_PROGRESS_STEP_BYTES = 1024 * 1024L

private const val EXTRACTION_BUFFER_SIZE = 64 * 1024

private const val SHA_256_HEX_LENGTH = 64

private const val HASH_BUFFER_SIZE = 64 * 1024

private const val GZIP_MAGIC_FIRST = 0x1F

private const val GZIP_MAGIC_SECOND = 0x8B

private const val MAXIMUM_PBF_HEADER_BYTES = 64 * 1024

private const val OSM_HEADER_MARKER = "OSMHeader"

private val SQLITE_HEADER_BYTES = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

/**
 * Group 1 is the hex digest and group 2 the file name, which may carry a leading '*' binary-mode
 * marker that is not captured.
 */
private val SHA256_SUM_PATTERN = Regex("^([0-9A-Fa-f]{$SHA_256_HEX_LENGTH})\\s+\\*?([^\\s]+)$")

fun parseSha256Sum(
    payload: String,
    expectedFileName: String,
): String {
    require(expectedFileName.isSafeOfflineFileName())
    // Lines that do not match are skipped, but exactly one line may match, so a listing with two
    // entries is rejected even if one names the expected file.
    val matches = payload.lineSequence()
        .mapNotNull { line ->
            SHA256_SUM_PATTERN.matchEntire(line.trim())
        }
        .toList()
    require(matches.size == 1) { "Invalid sha256sum response" }
    val match = matches.single()
    require(match.groupValues[2] == expectedFileName) { "Checksum file name mismatch" }
    return match.groupValues[1].lowercase()
}

/**
 * Uses generatedAt in epoch millis if present, otherwise the version's hash code as unsigned
 * decimal, otherwise "initial".
 */
internal val OfflineInstallRequest.partialReleaseKey: String
    get() = generatedAt?.toEpochMilli()?.toString()
        ?: version?.hashCode()?.toUInt()?.toString()
        ?: "initial"

fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().buffered().use { input ->
        val buffer = ByteArray(HASH_BUFFER_SIZE)
        while (true) {
            val byteCount = input.read(buffer)
            if (byteCount < 0) break
            digest.update(buffer, 0, byteCount)
        }
    }
    // A Byte formatted with %02x is treated as unsigned, so -1 becomes "ff"; the 32 digest bytes
    // give 64 lowercase hex characters.
    return digest.digest().joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }
}

/**
 * Checking the length first skips hashing when the expected digest is malformed.
 */
fun File.matchesSha256(expected: String): Boolean = expected.length == SHA_256_HEX_LENGTH && sha256().equals(expected, ignoreCase = true)

fun resumeOffset(
    partial: File,
    expectedSizeBytes: Long,
): Long {
    require(expectedSizeBytes > 0)
    // Returns the byte count to resume from: a missing partial gives 0, and 40 of 100 bytes gives
    // 40. An equal size means the download is complete.
    val existingSize = partial.takeIf(File::isFile)?.length() ?: return 0L
    if (existingSize <= expectedSizeBytes) return existingSize
    // A partial file larger than the expected size cannot be resumed.
    partial.delete()
    return 0L
}

fun switchDatasetAtomically(
    active: File,
    rollback: File,
    candidate: File,
    metadata: File,
    metadataStaging: File,
    packageId: String,
) {
    // Clears any stale rollback so that slot can hold only the dataset being replaced.
    rollback.delete()
    if (active.exists()) moveAtomically(active, rollback)
    try {
        moveAtomically(candidate, active)
        moveAtomically(metadataStaging, metadata)
        // The rollback is discarded only after both the dataset and the metadata are in place.
        rollback.delete()
    } catch (error: IOException) {
        // Also covers a failed metadata move after the candidate is already active: the new file
        // is removed and the previous one restored.
        active.delete()
        if (rollback.exists()) moveAtomically(rollback, active)
        Log.e(LOG_TAG, "event=rollback package=$packageId result=restored", error)
        throw error
    }
}

private fun moveAtomically(
    source: File,
    destination: File,
) {
    destination.parentFile?.mkdirs()
    try {
        Files.move(
            source.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (_: AtomicMoveNotSupportedException) {
        // Falls back to a non-atomic replace on file systems that cannot move atomically.
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

internal fun File.hasExpectedTransportHeader(request: OfflineInstallRequest): Boolean =
    when (request.format) {
        OfflinePackageFormat.OSM_PBF -> hasOsmPbfHeader()
        OfflinePackageFormat.NEXTLIMIT_SQLITE -> hasGzipHeader()
    }

private fun File.hasOsmPbfHeader(): Boolean = runCatching {
    inputStream().use { input ->
        val lengthBytes = input.readExactly(4)
        if (lengthBytes.size != 4) return@use false
        // ByteBuffer reads big-endian, matching the 4-byte length that precedes the first PBF blob
        // header.
        val headerLength = ByteBuffer.wrap(lengthBytes).int
        if (headerLength !in 1..MAXIMUM_PBF_HEADER_BYTES) {
            return@use false
        }
        val headerBytes = input.readExactly(headerLength)
        headerBytes.size == headerLength &&
            String(headerBytes, Charsets.ISO_8859_1).contains(OSM_HEADER_MARKER)
    }
}.getOrDefault(false)

private fun File.hasGzipHeader(): Boolean = runCatching {
    inputStream().use { input ->
        input.read() == GZIP_MAGIC_FIRST && input.read() == GZIP_MAGIC_SECOND
    }
}.getOrDefault(false)

fun File.hasSqliteHeader(): Boolean = runCatching {
    inputStream().use { input ->
        input.readExactly(SQLITE_HEADER_BYTES.size).contentEquals(SQLITE_HEADER_BYTES)
    }
}.getOrDefault(false)

suspend fun extractGzipDataset(
    source: File,
    target: File,
    expectedSizeBytes: Long,
    onProgress: suspend (Long) -> Unit,
) {
    require(source.isFile)
    require(expectedSizeBytes > 0)
    target.parentFile?.mkdirs()
    target.delete()

    // Cancellation is checked before each chunk. Progress is reported once at least 1 MiB has been
    // written since the last report, and again at the end.
    GZIPInputStream(source.inputStream().buffered(), EXTRACTION_BUFFER_SIZE).use { input ->
        target.outputStream().buffered().use { output ->
            val buffer = ByteArray(EXTRACTION_BUFFER_SIZE)
            var extractedSize = 0L
            var reportedSize = 0L
            while (true) {
                coroutineContext.ensureActive()
                val byteCount = input.read(buffer)
                if (byteCount < 0) break
                extractedSize += byteCount
                // Failing on the first overflowing chunk bounds disk use even if the archive
                // expands far beyond its catalog size.
                if (extractedSize > expectedSizeBytes) {
                    throw IOException("Extracted dataset exceeds catalog size")
                }
                output.write(buffer, 0, byteCount)
                if (extractedSize - reportedSize >= EXTRACTION_PROGRESS_STEP_BYTES) {
                    onProgress(extractedSize)
                    reportedSize = extractedSize
                }
            }
            output.flush()
            // Output that is too short is also rejected, so only an exact size match completes.
            if (extractedSize != expectedSizeBytes) {
                throw IOException("Extracted dataset size does not match catalog")
            }
            onProgress(extractedSize)
        }
    }
}

/**
 * Loops because a single read may return fewer bytes than requested; at end of stream it returns
 * the shorter prefix, which callers detect by size.
 */
private fun InputStream.readExactly(byteCount: Int): ByteArray {
    val bytes = ByteArray(byteCount)
    var offset = 0
    while (offset < byteCount) {
        val read = read(bytes, offset, byteCount - offset)
        if (read < 0) return bytes.copyOf(offset)
        offset += read
    }
    return bytes
}

/**
 * Any overflow yields Long.MAX_VALUE instead of wrapping around.
 */
internal fun Long.saturatedMultiply(multiplier: Long): Long {
    return runCatching { Math.multiplyExact(this, multiplier) }.getOrDefault(Long.MAX_VALUE)
}

/**
 * For example, Long.MAX_VALUE.saturatedAdd(1) returns Long.MAX_VALUE.
 */
internal fun Long.saturatedAdd(value: Long): Long {
    return runCatching { Math.addExact(this, value) }.getOrDefault(Long.MAX_VALUE)
}
