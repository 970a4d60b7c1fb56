package com.valdario.nextlimit.core.domain

/** Notifies that the offline datasets have changed. */
interface OfflineDatasetActivationNotifier {
    /**
     * Called after the offline datasets have been added, replaced or removed.
     */
    suspend fun datasetsChanged()
}
