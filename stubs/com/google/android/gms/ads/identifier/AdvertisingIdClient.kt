// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier, not served):
// there are no Play services here, so reading the id fails as it does on such a device, unless a
// test or run sets AdvertisingIdClient.id, which is then returned as the device's advertising id.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

class AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        @JvmStatic
        @Volatile
        var id: String? = null

        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info =
            Info(id ?: throw IOException("Google Play services not available"), false)
    }
}
