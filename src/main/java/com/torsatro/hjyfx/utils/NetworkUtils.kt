/*
 * Classifies the current connection from ConnectivityManager's active network. It maps the
 * transport type, and for mobile the radio subtype, onto NetworkType.
 */
package com.torsatro.hjyfx.utils

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.torsatro.hjyfx.base.BaseApplication

object NetworkUtils {

    enum class NetworkType {
        NETWORK_ETHERNET, NETWORK_WIFI, NETWORK_5G, NETWORK_4G, NETWORK_3G, NETWORK_2G, NETWORK_UNKNOWN, NETWORK_NO
    }

    /**
     * The kind of the network the device is on now.
     */
    @Suppress("DEPRECATION")
    fun getNetworkType(): NetworkType {
        // Goes through BaseApplication.INSTANCE, so it can only be called after the application's
        // onCreate.
        val manager = BaseApplication.INSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // No active network, or one that is not yet connected, gives NETWORK_NO before the type is
        // looked at.
        if (info == null || !info.isConnected) return NetworkType.NETWORK_NO
        // Any transport other than ethernet, Wi-Fi or mobile falls through to NETWORK_UNKNOWN.
        return when (info.type) {
            ConnectivityManager.TYPE_ETHERNET -> NetworkType.NETWORK_ETHERNET
            ConnectivityManager.TYPE_WIFI -> NetworkType.NETWORK_WIFI
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_NR -> NetworkType.NETWORK_5G
                // IWLAN, which is calls over Wi-Fi, is grouped with LTE as 4G.
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkType.NETWORK_4G
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> NetworkType.NETWORK_2G
                // Any subtype not listed here, such as HSPA, falls to the else branch and counts
                // as 3G.
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> NetworkType.NETWORK_UNKNOWN
                else -> NetworkType.NETWORK_3G
            }
            else -> NetworkType.NETWORK_UNKNOWN
        }
    }
}
