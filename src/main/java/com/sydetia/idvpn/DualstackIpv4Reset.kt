/*
 * For an "IPv4" dualstack selection, turns off the Cloudflare, IPv4-only and IPv6-only flags; any
 * other selection changes nothing.
 */
package com.sydetia.idvpn

fun dualstackIpv4Reset(viewModel: ScreenDashboardViewModel) {
    if (viewModel.selectDualstack == "IPv4") {
        viewModel.vpnCloudflare = false
        viewModel.vpnIpv4Only = false
        viewModel.vpnIpv6Only = false
    }
}
