/*
 * Shows a long toast advising the user to disable IPv6 on the device.
 */
package com.sydetia.idvpn

import android.widget.Toast

fun showIpv6Warning(activity: DashboardActivity) {
    Toast.makeText(
        activity.applicationContext,
        "It is recommended to disable the IPv6 address on the device to ensure a successful VPN connection!",
        Toast.LENGTH_LONG
    ).show()
}
