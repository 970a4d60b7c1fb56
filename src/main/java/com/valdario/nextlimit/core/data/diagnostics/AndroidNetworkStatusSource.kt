/*
 * Publishes the device's current connection as a StateFlow that is seeded synchronously at
 * construction and then kept up to date by a default-network callback. Each callback event
 * recomputes the whole snapshot from ConnectivityManager rather than reading the event arguments.
 * The callback property must stay declared above the init block, because initializers run in order
 * and registration would otherwise see an unset callback.
 */
package com.valdario.nextlimit.core.data.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.valdario.nextlimit.core.domain.NetworkStatusSource
import com.valdario.nextlimit.core.model.NetworkConnection
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
internal class AndroidNetworkStatusSource @Inject constructor(
    @param:ApplicationContext context: Context,
) : NetworkStatusSource {
    /**
     * Construction fails with a NullPointerException if the connectivity service is unavailable.
     */
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    private val mutableStatus = MutableStateFlow(connectivityManager.currentConnection())
    override val status: StateFlow<NetworkConnection> = mutableStatus.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { refresh() }
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            refresh()
        }
        override fun onLost(network: Network) { refresh() }
    }

    init {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    /**
     * May run on a connectivity callback thread; setting MutableStateFlow.value is thread-safe.
     */
    private fun refresh() {
        mutableStatus.value = connectivityManager.currentConnection()
    }
}
