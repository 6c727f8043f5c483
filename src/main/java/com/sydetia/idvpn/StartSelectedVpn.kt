/*
 * Starts the VPN chosen by the dashboard's radio buttons, first asking for VPN consent when the
 * system requires it. For OpenVPN, it builds the config text from saved preferences, picking the
 * stored config and port by domain and host, and passes it to OpenVpnApi with the saved
 * credentials. For WireGuard, it sends a connect action to the activity's service. With neither
 * button checked, it does nothing.
 */
package com.sydetia.idvpn

import android.content.SharedPreferences
import android.net.VpnService
import android.widget.RadioButton
import de.blinkt.openvpn.OpenVpnApi
import java.util.Locale

fun startSelectedVpn(activity: DashboardActivity, prefs: SharedPreferences) {
    val openvpnButton: RadioButton = activity.findViewById(R.id.radio1)
    val wireguardButton: RadioButton = activity.findViewById(R.id.radio2)
    if (openvpnButton.isChecked) {
        // Adding to "" turns a missing (null) preference into the text "null".
        var PORT = "" + prefs.getString("PORT", "")
        var OVPN = "" + prefs.getString("VPNGATECFG", "")
        // Only this base config and VPNIPCFG have udp changed to tcp; VPNGPCFG is used unchanged.
        OVPN = OVPN.replace("proto udp", "proto tcp")
        val DOMAIN = prefs.getString("DOMAIN", "").toString().lowercase(Locale.ROOT)
        // A domain or host containing "sydetia" switches to VPNGPCFG on port 443. A host
        // containing "speed" overrides both choices with VPNIPCFG.
        if (DOMAIN.contains("sydetia")) {
            PORT = "443"
            OVPN = "" + prefs.getString("VPNGPCFG", "")
        } else if (prefs.getString("HOST", "").toString().lowercase(Locale.ROOT).contains(
                "sydetia"
            )
        ) {
            PORT = "443"
            OVPN = "" + prefs.getString("VPNGPCFG", "")
        }
        val CONFIG = prefs.getString("HOST", "").toString().lowercase(Locale.ROOT)
        if (CONFIG.contains("speed")) {
            PORT = "443"
            OVPN = "" + prefs.getString("VPNIPCFG", "")
            OVPN = OVPN.replace("proto udp", "proto tcp")
        }
        // Example: with PORT 443, "remote default" becomes "remote " plus HOME_HOST, and every
        // 1194 in the text becomes 443.
        OVPN = OVPN.replace("remote default", "remote " + prefs.getString("HOME_HOST", ""))
            .replace("1194", PORT)
        // prepare returns an Intent only while consent is still missing. The VPN is started right
        // after launching that Intent, without waiting for its result.
        if (VpnService.prepare(activity.applicationContext) != null) activity.startActivityForResult(
            VpnService.prepare(activity.applicationContext),
            0
        )
        OpenVpnApi.startVpn(
            activity.applicationContext,
            OVPN,
            "${prefs.getString("DOMAIN", "").toString().uppercase(Locale.ROOT)}",
            "${prefs.getString("HOME_USER", "")}", "${prefs.getString("HOME_PASS", "")}"
        )
    } else if (wireguardButton.isChecked) {
        if (VpnService.prepare(activity.applicationContext) != null) activity.startActivityForResult(
            VpnService.prepare(activity.applicationContext),
            0
        )
        activity.startVpnService(VpnAction.ACTION_CONNECT)
    }
}
