/*
 * Downloads worker data from a remote URL and caches it in preferences.
 */
package com.sydetia.idvpn

import android.content.Context

internal suspend fun loadWorkersData(context: Context) {
    val uuid: String = Utils.generateUUID()
    // Hashing a new UUID each call makes the v query value differ per request.
    val hash: String = Utils.generateMD5(uuid)
    val url: String =
        "https://gist.example/example-user/0000/raw/kerberos?v=$hash"
    val data = Utils.requestUrl(url)
    // An empty response leaves any saved DATA-WORKERS value untouched.
    if (data.isNotEmpty()) {
        Utils.savePrefs(context, "DATA-WORKERS", data)
    }
}
