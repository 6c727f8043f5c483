package com.sydetia.idvpn

import android.content.Context

internal suspend fun loadWorkersData(context: Context) {
    // A fresh UUID hash per call gives a new query value each time.
    val url: String = Utils.generateUUID()
    val hash: String = Utils.generateMD5(url)
    val originalUrl: String =
        "https://gist.example/example-user/0000/raw/kerberos?v=$hash"
    val data = Utils.requestUrl(originalUrl)
    // An empty response leaves any saved worker data in place.
    if (data.isNotEmpty()) {
        Utils.savePrefs(context, "DATA-WORKERS", data)
    }
}
