/*
 * Maps the active network's capabilities to a NetworkConnection, returning the default
 * NetworkConnection() when there is no active network or its capabilities are unavailable.
 */
@file:JvmName("AndroidNetworkStatusSourceKt")

package com.valdario.nextlimit.core.data.diagnostics

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.valdario.nextlimit.core.model.NetworkConnection
import com.valdario.nextlimit.core.model.NetworkTransport

internal fun ConnectivityManager.currentConnection(): NetworkConnection {
    val network = activeNetwork ?: return NetworkConnection()
    val capabilities = getNetworkCapabilities(network) ?: return NetworkConnection()
    return NetworkConnection(
        transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransport.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransport.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkTransport.ETHERNET
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkTransport.OTHER
            else -> NetworkTransport.OFFLINE
        },
        validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        metered = isActiveNetworkMetered,
    )
}
