/*
 * Loads a document the user picked into an ImportedTraceDocument through the ContentResolver, on
 * the IO dispatcher. read accepts only content URIs. It looks up a display name, falling back to
 * "trace", then opens a stream and decodes the whole body as UTF-8 under a byte cap. Both the name
 * cursor and the input stream are closed through use.
 */
package com.valdario.nextlimit.core.data.location

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.valdario.nextlimit.core.domain.DispatcherProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.withContext

/** Reads an imported trace through Android's content-provider boundary without root or raw paths. */
class AndroidTraceDocumentReader @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val dispatchers: DispatcherProvider,
) {
    suspend fun read(documentUri: String): ImportedTraceDocument = withContext(dispatchers.io) {
        val uri = Uri.parse(documentUri)
        // A file, http or other non-content URI fails here with IllegalArgumentException, before
        // any provider query or stream open.
        require(uri.scheme == ContentResolver.SCHEME_CONTENT) { "Only local document URIs are supported" }
        val displayName = queryName(uri) ?: "trace"
        val input = context.contentResolver.openInputStream(uri) ?: error("Unable to open trace")
        val content = input.use { readBounded(it) }
        ImportedTraceDocument(fileName = displayName, content = content)
    }

    /**
     * Yields null when the provider returns no cursor, the cursor has no rows, or the name is null
     * or blank.
     */
    private fun queryName(uri: Uri): String? = context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
    )?.use { cursor ->
        if (!cursor.moveToFirst()) null else cursor.getString(0)?.takeIf { it.isNotBlank() }
    }

    private fun readBounded(input: InputStream): String {
        val output = ByteArrayOutputStream()
        var total = 0
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The running total is checked before the chunk is written, so the buffer never holds
            // more than the cap. Exactly 20 MiB passes, and one more byte throws
            // IllegalStateException.
            check(total <= MAXIMUM_TRACE_BYTES) { "Trace is too large" }
            output.write(buffer, 0, read)
        }
        // Decoding waits until every byte is collected, so a multi-byte UTF-8 sequence split
        // across two reads still decodes correctly.
        return output.toString(Charsets.UTF_8.name())
    }

    private companion object {
        const val MAXIMUM_TRACE_BYTES = 20 * 1024 * 1024
        const val BUFFER_SIZE = 16 * 1024
    }
}
