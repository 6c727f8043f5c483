/*
 * Passes the message through Crypto.encryptAes, swaps each plus sign for CRYPTO, and hands the
 * result to Utils.requestUrlX.
 */
package com.sydetia.idvpn

import com.sydetia.security.Crypto

class ScreenDashboardMessageSender(private val message: String) {
    suspend fun run(){
        val messAES = Crypto.encryptAes(message).replace("+", "CRYPTO")

        Utils.requestUrlX(messAES)
    }
}
