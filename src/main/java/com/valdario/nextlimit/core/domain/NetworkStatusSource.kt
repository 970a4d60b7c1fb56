package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.NetworkConnection
import kotlinx.coroutines.flow.StateFlow

/** Platform-facing contract that exposes the current network connectivity state. */
interface NetworkStatusSource {
    /**
     * Always has a current value, so readers need not wait for an emission.
     */
    val status: StateFlow<NetworkConnection>
}
