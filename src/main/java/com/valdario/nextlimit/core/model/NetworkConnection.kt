/*
 * Network state: the transport type plus validated and metered flags.
 */
package com.valdario.nextlimit.core.model

data class NetworkConnection(
    val transport: NetworkTransport = NetworkTransport.OFFLINE,
    val validated: Boolean = false,
    val metered: Boolean = false
) {
    /**
     * True for any transport except OFFLINE, whatever the flags say.
     */
    val connected: Boolean
        get() = transport != NetworkTransport.OFFLINE
}
