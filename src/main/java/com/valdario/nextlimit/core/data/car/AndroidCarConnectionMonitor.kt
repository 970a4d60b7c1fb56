package com.valdario.nextlimit.core.data.car

import com.valdario.nextlimit.core.domain.CarConnectionMonitor
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.model.CarConnectionState
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * Maps the raw connection types of a [CarConnectionGateway] onto the
 * [CarConnectionMonitor] contract.
 */
@Singleton
class AndroidCarConnectionMonitor @Inject constructor(
    gatewayFactory: CarConnectionGatewayFactory,
    dispatcherProvider: DispatcherProvider,
) : CarConnectionMonitor {

    // Deferred creation: the gateway is only created inside the flow, so it
    // is not built until the flow is actually collected.
    private val rawConnectionTypes: Flow<Int?> = flow {
        // Each collection calls create() again, so every collector gets its own gateway; creation
        // and the upstream flow run on the main dispatcher.
        emitAll(gatewayFactory.create().connectionTypes())
    }.flowOn(dispatcherProvider.main)

    /**
     * CONNECTING is emitted before any raw value. distinctUntilChanged drops repeats, so raw 0
     * then 1 yields DISCONNECTED once.
     */
    override val connectionState: Flow<CarConnectionState> =
        rawConnectionTypes
            .map { it.toDomainState() }
            .onStart { emit(CarConnectionState.CONNECTING) }
            .distinctUntilChanged()
}

// Only connection type 2 counts as connected; every other value maps to disconnected.
private fun Int?.toDomainState(): CarConnectionState = when (this) {
    2 -> CarConnectionState.CONNECTED
    // These values give the same result as the else branch.
    0, 1, null -> CarConnectionState.DISCONNECTED
    else -> CarConnectionState.DISCONNECTED
}
