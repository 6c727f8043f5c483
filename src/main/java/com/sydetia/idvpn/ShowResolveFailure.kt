/*
 * Clears the global ipaddr, relabels the button and stops the VPN service and its thread, ignoring
 * errors. It then shows a short toast about the resolve failure.
 */
package com.sydetia.idvpn

import android.widget.Button
import android.widget.Toast

fun showResolveFailure(buttonControl: Button, activity: DashboardActivity) {
    ipaddr = "";
    buttonControl.setText("DISCONNECT");
    try {
        activity.startVpnService(VpnAction.ACTION_DISCONNECT);
        activity.vpnThread.stopProcess();
    } catch (ignored: Exception) { }
    Toast.makeText(activity.applicationContext, "Failed to resolve IP address!", Toast.LENGTH_SHORT).show();
}
