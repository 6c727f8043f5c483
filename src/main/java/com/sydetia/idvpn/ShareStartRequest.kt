package com.sydetia.idvpn

import android.content.Context
import com.sydetia.security.Crypto

/**
 * Send formatted data to the server
 */
suspend fun shareStartRequest(config: String?, context: Context) {
    val ips = Utils.getIpAddresses(true)

    val publicKey = Utils.loadPrefs(context,"DATA-SHARE-XTLS-PUBLICKEY")

    // Fields are joined with '•', so they must not contain it; a null config appears as the text
    // "null".
    val publishData = "$config•$ips•$publicKey"

    val params = "magicnum=7&"+Utils.getParams(context)+"&note=PUBLISH&publish="+publishData
    // "+" is replaced so the encrypted text survives being sent in the request
    Utils.requestUrlX(Crypto.encryptAes(params).replace("+","CRYPTO"))

}
