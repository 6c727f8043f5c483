/*
 * Passes the activity to Ads.loadNativeA as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadNativeAStep(activity: Activity) {
    Ads.loadNativeA(activity)
}
