/*
 * Stops the VPN by passing the context straight to requestStopVpn.
 */
package com.sydetia.idvpn

import android.content.Context

fun ScreenDashboardViewModel.initializeStop(context: Context) {
    requestStopVpn(context)
}
