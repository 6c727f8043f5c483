/*
 * Sets IPv4-only when V2RayEx is on and dualstack is "IPv6"; it never clears it.
 */
package com.sydetia.idvpn

fun dualstackIpv6Ipv4Only(viewModel: ScreenDashboardViewModel) {
    if (viewModel.vpnV2RayEx && viewModel.selectDualstack == "IPv6") {
        viewModel.vpnIpv4Only = true
    }
}
