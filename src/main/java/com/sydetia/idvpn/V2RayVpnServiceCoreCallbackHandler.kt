/*
 * Adapts core lifecycle callbacks to the service, and only startup acts while the others just
 * return 0.
 */
package com.sydetia.idvpn

import com.sydetia.libv2ray.CoreCallbackHandler

// ===== core callback =====
class V2RayVpnServiceCoreCallbackHandler(private val service: V2RayVpnService) : CoreCallbackHandler {
    override fun startup(): Long {
        // Completing with true releases any caller suspended in awaitReady.
        service.deferred?.complete(true)
        return 0
    }

    override fun shutdown(): Long {
        return 0
    }

    override fun onEmitStatus(status: Long, msg: String?): Long {
        return 0
    }
}
