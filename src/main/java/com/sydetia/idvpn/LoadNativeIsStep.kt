/*
 * Passes the activity to Ads.loadNativeIs as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadNativeIsStep(activity: Activity) {
    Ads.loadNativeIs(activity)
}
