/*
 * Creates a core controller and starts its loop; on failure it reports false to waiters, sends
 * STOP, and closes.
 */
package com.sydetia.idvpn

import com.sydetia.libv2ray.Libv2ray

internal suspend fun V2RayVpnService.startCore(config: String) {
    try {
        controller = Libv2ray.newCoreController(coreCallbackHandler)
        controller?.startLoop(config, 0)
    } catch (e: Exception) {
        deferred?.complete(false)
        Utils.sendMessage(applicationContext, "STOP", "")
        close()
    }
}
