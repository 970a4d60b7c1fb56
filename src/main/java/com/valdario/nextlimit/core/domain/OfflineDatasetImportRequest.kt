package com.valdario.nextlimit.core.domain

import java.time.Instant

/** Import payload for one offline dataset. */
data class OfflineDatasetImportRequest(
    val packageId: String,
    val isoCountryCodes: List<String>,
    val sourceFileName: String,
    val sourceFilePath: String,
    val targetFilePath: String,
    val generatedAt: Instant?,
    val version: String?,
)
