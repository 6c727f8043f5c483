// Stand-in for the V2Ray/Xray core binding com.sydetia.libv2ray (not served by Maven Central).
// It runs no proxy: startLoop checks that the config the app built is JSON with at least one
// outbound, then reports startup through the registered CoreCallbackHandler; stopLoop reports
// shutdown. A config that is not well formed makes startLoop throw, as a failed core start would.
package com.sydetia.libv2ray

import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(status: Long, msg: String?): Long
}

class CoreController(private val callback: CoreCallbackHandler) {
    var isRunning = false
        private set

    fun startLoop(config: String, tunFd: Int) {
        // JSONObject throws on text that is not a JSON object.
        val outbounds = JSONObject(config).optJSONArray("outbounds")
        if (outbounds == null || outbounds.length() == 0) throw Exception("config has no outbounds")
        isRunning = true
        callback.startup()
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        callback.shutdown()
    }
}

object Libv2ray {
    @JvmStatic
    fun newCoreController(callback: CoreCallbackHandler): CoreController = CoreController(callback)
}
