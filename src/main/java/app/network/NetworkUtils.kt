package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Which link the device's active network runs on (needs ACCESS_NETWORK_STATE). */
object NetworkUtils {
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean = hasTransport(context, NetworkCapabilities.TRANSPORT_WIFI)

    @JvmStatic
    fun isMobileConnected(context: Context): Boolean = hasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR)

    /** Whether there is an active network; with [requireInternet], one that offers internet access. */
    @JvmStatic
    fun isConnected(context: Context, requireInternet: Boolean): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return !requireInternet || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun hasTransport(context: Context, transport: Int): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(transport) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
