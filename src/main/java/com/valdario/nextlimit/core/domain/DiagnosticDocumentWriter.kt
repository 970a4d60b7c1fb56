/*
 * Writes text content to a document at a URI, returning a Result.
 */
package com.valdario.nextlimit.core.domain

interface DiagnosticDocumentWriter {
    suspend fun write(
        documentUri: String,
        content: String,
    ): Result<Unit>
}
