// Stand-in for the MS-SSTP client engine (not served by Maven Central; the built app names no
// engine API, so Utils.startSstpVpn drives this one). No networking: a start without a host or
// with a port that is not a number is refused (callback false), any other one reports connected
// (true) and keeps its host and MTU; stopVpn reports stopped (false) when a session was up.
package engine.sstp

import android.content.Context

object SstpApi {
    private var onState: ((Boolean, String) -> Unit)? = null

    var host = ""
        private set
    var mtu = 0
        private set

    @JvmStatic
    fun startVpn(context: Context, host: String, port: String, user: String, pass: String, mtu: Int, onState: (Boolean, String) -> Unit) {
        if (host.isBlank() || port.toIntOrNull() == null) {
            onState(false, "SSTP needs a host and a port")
            return
        }
        this.host = host
        this.mtu = mtu
        this.onState = onState
        onState(true, host)
    }

    @JvmStatic
    fun stopVpn() {
        val callback = onState ?: return
        onState = null
        host = ""
        callback(false, "")
    }
}
