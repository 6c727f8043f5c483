// Stand-in for the OpenVPN engine (not served by Maven Central). The app's left-out
// StartSelectedVpn.kt names it de.blinkt.openvpn.OpenVpnApi.startVpn(context, config, name, user,
// pass); the built app registers no engine listener, so here startVpn also takes the state
// callback that Utils.startOpenVpn turns into STATUS broadcasts. No networking: a config without
// a "remote" line is refused (callback false), any other one reports connected (true); stopVpn
// reports stopped (false) when a session was up.
package de.blinkt.openvpn

import android.content.Context

object OpenVpnApi {
    private var onState: ((Boolean, String) -> Unit)? = null

    var config = ""
        private set

    @JvmStatic
    fun startVpn(context: Context, config: String, name: String, user: String, pass: String, onState: (Boolean, String) -> Unit) {
        if (config.lines().none { it.trim().startsWith("remote ") }) {
            onState(false, "OpenVPN config has no remote")
            return
        }
        this.config = config
        this.onState = onState
        onState(true, name)
    }

    @JvmStatic
    fun stopVpn() {
        val callback = onState ?: return
        onState = null
        config = ""
        callback(false, "")
    }
}
