/*
 * Asks ConnectivityManager for the active network's info; when no network is active that info is
 * null, which fails the == true check and counts as offline.
 */
package com.syvavex.facepass

import android.content.Context
import android.net.ConnectivityManager

object InternetConnection {

    /** True when the device has a connected network. */
    fun checkConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
