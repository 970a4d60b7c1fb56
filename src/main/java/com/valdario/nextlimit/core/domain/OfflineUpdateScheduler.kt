package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.OfflineUpdateNetworkPolicy

/** Reconciles scheduled offline update checks with the given settings. */
interface OfflineUpdateScheduler {
    /**
     * Reconciles scheduled update checks with the given enabled flag and network policy.
     */
    fun reconcile(
        enabled: Boolean,
        networkPolicy: OfflineUpdateNetworkPolicy,
    )
}
