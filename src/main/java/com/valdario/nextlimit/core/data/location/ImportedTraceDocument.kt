/*
 * Holds an imported trace's raw text and the file name used to detect its format.
 */
package com.valdario.nextlimit.core.data.location

data class ImportedTraceDocument(
    val fileName: String,
    val content: String,
)
