/*
 * Import outcome: the indexed size in bytes and the schema version.
 */
package com.valdario.nextlimit.core.domain

data class OfflineDatasetImportResult(val indexedSizeBytes: Long, val schemaVersion: Int)
