package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether the default network reaches the internet, starting from the connection as it is
 * now.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val online = MutableStateFlow(currentlyOnline())

    // The callback only refreshes from the manager, so every path reads the connection the same way.
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refreshConnectivity()
        }

        override fun onLost(network: Network) {
            refreshConnectivity()
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            refreshConnectivity()
        }
    }

    init {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun isOnline(): StateFlow<Boolean> = online.asStateFlow()

    fun refreshConnectivity(): Boolean {
        val now = currentlyOnline()
        online.value = now
        return now
    }

    fun unregister() {
        connectivityManager.unregisterNetworkCallback(callback)
    }

    // activeNetworkInfo is deprecated but still answers on every API level the app runs on.
    @Suppress("DEPRECATION")
    private fun currentlyOnline(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
