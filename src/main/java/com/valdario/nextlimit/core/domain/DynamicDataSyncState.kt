/*
 * Snapshot of dynamic road data sync progress, with every field empty or false by default.
 */
package com.valdario.nextlimit.core.domain

import java.time.Instant

data class DynamicDataSyncState(
    val regionId: String? = null,
    val version: String? = null,
    val lastSyncAt: Instant? = null,
    val isSyncing: Boolean = false,
    val lastError: String? = null,
)
