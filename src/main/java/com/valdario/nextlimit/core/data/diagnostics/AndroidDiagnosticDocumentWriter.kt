/*
 * Writes diagnostic text as UTF-8 into a caller-chosen content-scheme document and reports the
 * outcome as a Result instead of throwing. The size check runs before switching to the IO
 * dispatcher, while URI parsing, the scheme check and the truncating write run on it.
 */
package com.valdario.nextlimit.core.data.diagnostics

import android.content.Context
import android.net.Uri
import com.valdario.nextlimit.core.domain.DiagnosticDocumentWriter
import com.valdario.nextlimit.core.domain.DispatcherProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.withContext

internal class AndroidDiagnosticDocumentWriter @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val dispatchers: DispatcherProvider,
) : DiagnosticDocumentWriter {
    override suspend fun write(documentUri: String, content: String): Result<Unit> = try {
        val bytes = content.toByteArray(Charsets.UTF_8)
        // Counts UTF-8 bytes, not characters: 600,000 two-byte characters make 1,200,000 bytes and
        // fail, and the IllegalArgumentException becomes a failure Result below.
        require(bytes.size <= MAXIMUM_DIAGNOSTIC_BYTES) {
            "Diagnostic is too large"
        }
        withContext(dispatchers.io) {
            val uri = Uri.parse(documentUri)
            require(uri.scheme == "content") {
                "Only local document URIs are supported"
            }
            // "wt" truncates any existing document content before writing.
            (context.contentResolver.openOutputStream(uri, "wt")
                ?: throw IOException("Unable to open diagnostic document"))
                .bufferedWriter().use { writer -> writer.write(content) }
        }
        Result.success(Unit)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    private companion object {
        const val MAXIMUM_DIAGNOSTIC_BYTES = 1_048_576
    }
}
