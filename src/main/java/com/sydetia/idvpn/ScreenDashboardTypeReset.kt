/*
 * Clears five connection options on the view model when selectType is anything other than GP.
 * Under GP they are left unchanged.
 */
package com.sydetia.idvpn

class ScreenDashboardTypeReset(private val view: ScreenDashboardViewModel) {
    suspend fun run(){
        if (view.selectType != "GP") {
            view.vpnV2RayEx = false
            view.vpnCloudflare = false
            view.vpnIpv4Only = false
            view.vpnIpv6Only = false
            view.vpnRemoteDns = false
        }
    }
}
