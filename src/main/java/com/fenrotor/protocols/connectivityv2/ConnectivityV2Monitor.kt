/*
 * setup registers one default-network callback on the application context's ConnectivityManager;
 * every capability change reports connected with its transport, and a loss reports false with
 * "none", each logged and then passed to the engine through nativeOnNetworkChanged.
 */
package com.fenrotor.protocols.connectivityv2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import logging.Logger

/**
 * Tells the engine each change of the default network: whether it is connected and over which
 * transport. Set up once per process.
 */
object ConnectivityV2Monitor {
    private const val TAG = "ConnectivityV2Monitor"

    private var callback: ConnectivityManager.NetworkCallback? = null

    @JvmStatic
    @Synchronized
    fun setup(context: Context) {
        // A stored callback marks setup as done, and @Synchronized keeps two racing calls from
        // both registering.
        if (callback != null) {
            return
        }
        // Returns without storing a callback when the service is missing, so a later setup can try
        // again.
        val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                report(true, transportOf(capabilities))
            }

            override fun onLost(network: Network) {
                report(false, "none")
            }
        }
        callback = networkCallback
        manager.registerDefaultNetworkCallback(networkCallback)
        Logger.i(TAG, "Connectivity monitor set up.")
    }

    /**
     * Checks run in order, so a network with both WiFi and cellular transports reports "wifi".
     */
    private fun transportOf(capabilities: NetworkCapabilities): String = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }

    private fun report(connected: Boolean, transport: String) {
        Logger.d(TAG, "Network: connected = $connected, transport = $transport")
        nativeOnNetworkChanged(connected, transport)
    }

    @JvmStatic
    private external fun nativeOnNetworkChanged(connected: Boolean, transport: String)
}
