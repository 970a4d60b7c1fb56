/*
 * Kinds of network transport, where OFFLINE alone counts as disconnected.
 */
package com.valdario.nextlimit.core.model

enum class NetworkTransport {
    OFFLINE,
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER
}
