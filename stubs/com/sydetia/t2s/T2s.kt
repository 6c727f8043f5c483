// Stand-in for tun2socks com.sydetia.t2s (not served by Maven Central). The real one moves packets
// between the TUN descriptor and the core's local SOCKS inbound; this one moves nothing and only
// keeps what it was started with. A SOCKS address without a numeric port is refused.
package com.sydetia.t2s

object T2s {
    var tunFd = -1
        private set
    var isRunning = false
        private set

    @JvmStatic
    fun start(tunFd: Int, mtu: Int, socksAddress: String) {
        require(socksAddress.substringAfterLast(':').toIntOrNull() != null) { "bad SOCKS address" }
        this.tunFd = tunFd
        isRunning = true
    }

    @JvmStatic
    fun stop() {
        tunFd = -1
        isRunning = false
    }
}
