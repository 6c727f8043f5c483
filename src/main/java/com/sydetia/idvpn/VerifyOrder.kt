/*
 * Encrypts an order-verification query with the app's parameters, sends it, and saves a VALID-
 * reply under DATA-ORDEREXP; otherwise handleAuthFailure decides whether to set the model's
 * finishAffinity flag.
 */
package com.sydetia.idvpn

import android.content.Context
import com.sydetia.security.Crypto
import kotlinx.coroutines.delay

internal suspend fun verifyOrder(context: Context, orderId: String, model: ScreenLoadingViewModel) {
    val params: String = Utils.getParams(context)
    val crypted: String =
        Crypto.encryptAes("magicnum=3&$params&note=ORDERID-VERIFY-$orderId&orderid=$orderId")
            .replace("+", "CRYPTO")
    val httpResult: String = Utils.requestUrlX(crypted)
    if (httpResult.isNotEmpty()) {
        // Matches VALID- anywhere in the reply, and every occurrence is stripped before saving.
        if (httpResult.contains("VALID-")) {
            Utils.savePrefs(
                context,
                "DATA-ORDEREXP",
                httpResult.replace("VALID-", "")
            )
        } else if (Utils.handleAuthFailure(context, httpResult)) {
            delay(1000L)
            model.finishAffinity = true
        }
    }
}
