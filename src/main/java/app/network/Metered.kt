package app.network

import android.content.Context
import android.net.ConnectivityManager

/** Whether the active connection is metered; without a connectivity service it counts as metered. */
fun Context.isMetered(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.isActiveNetworkMetered ?: true
