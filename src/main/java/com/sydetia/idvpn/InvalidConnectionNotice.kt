/*
 * Warns that the chosen protocol cannot connect to this server, then disconnects the VPN three
 * seconds later.
 */
package com.sydetia.idvpn

import android.os.Handler
import android.os.Looper
import android.widget.Toast

fun showInvalidConnection(activity: DashboardActivity, proto: String): Boolean {
    Toast.makeText(
        activity.applicationContext,
        "$proto connection to this server is not valid, please choose another server or protocol!",
        Toast.LENGTH_SHORT
    ).show()
    // The returned value says whether the disconnect was queued on the main looper; errors inside
    // it are swallowed.
    return Handler(Looper.getMainLooper()).postDelayed({
        try {
            activity.startVpnService(VpnAction.ACTION_DISCONNECT)
            activity.vpnThread.stopProcess()
        } catch (_: Exception) {
        }
    }, 3000)
}
