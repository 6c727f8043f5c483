/*
 * Shows a short toast, via the application context, warning of an unstable network connection.
 */
package com.sydetia.idvpn

import android.widget.Toast

// Helper Function for Toast
fun showUnstableNetworkToast(activity: DashboardActivity) {
    Toast.makeText(
        activity.applicationContext,
        "Network connection is not stable!",
        Toast.LENGTH_SHORT
    ).show()
}
