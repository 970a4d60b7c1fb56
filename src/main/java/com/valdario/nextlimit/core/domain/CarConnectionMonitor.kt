/*
 * Exposes the car connection state as a flow for observers to collect.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.CarConnectionState
import kotlinx.coroutines.flow.Flow

interface CarConnectionMonitor {
    val connectionState: Flow<CarConnectionState>
}
