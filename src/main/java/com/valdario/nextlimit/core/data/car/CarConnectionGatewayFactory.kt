package com.valdario.nextlimit.core.data.car

/**
 * Factory for [CarConnectionGateway], injected instead of the gateway itself
 * so that the gateway is only created when
 * [AndroidCarConnectionMonitor.connectionState] is collected.
 */
fun interface CarConnectionGatewayFactory {
    /**
     * Called once per collection of connectionState, not once per monitor.
     */
    fun create(): CarConnectionGateway
}
