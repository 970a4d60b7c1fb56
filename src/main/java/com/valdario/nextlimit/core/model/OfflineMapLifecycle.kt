package com.valdario.nextlimit.core.model

/** Where a region's offline map stands, from not installed to installed or failed. */
enum class OfflineMapLifecycle {
    NOT_INSTALLED,
    QUEUED,
    DOWNLOADING,
    VERIFYING,
    INSTALLING,
    INDEXING,
    PAUSED,
    UPDATE_AVAILABLE,
    INSTALLED,
    FAILED,
}
