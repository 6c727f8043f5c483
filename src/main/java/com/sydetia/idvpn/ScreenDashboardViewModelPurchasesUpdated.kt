/*
 * Passes key to Utils.requestUrlX and decrypts the reply, discarding the result.
 */
package com.sydetia.idvpn

import com.sydetia.security.Crypto

suspend fun purchasesUpdated(key: String) {
    Crypto.decryptAes(Utils.requestUrlX(key))
}
