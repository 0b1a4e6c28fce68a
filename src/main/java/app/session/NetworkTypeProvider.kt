/*
 * Classifies the current connection as WIFI, MOBILE or NONE, checking Wi-Fi first so Wi-Fi wins
 * when both report connected.
 */
package app.session

import android.content.Context
import app.network.NetworkUtils

internal class NetworkTypeProvider : SessionMarker {

    fun currentNetworkType(context: Context): NetworkType {
        return if (NetworkUtils.isWifiConnected(context)) {
            NetworkType.WIFI
        } else if (NetworkUtils.isMobileConnected(context)) {
            NetworkType.MOBILE
        } else {
            NetworkType.NONE
        }
    }

    companion object {
        /**
         * Created only on first access; the default lazy mode synchronizes creation.
         */
        val networkTypeLazy = lazy { HttpClientFactory() }
    }
}
