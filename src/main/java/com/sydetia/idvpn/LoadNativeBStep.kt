/*
 * Passes the activity to Ads.loadNativeB as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadNativeBStep(activity: Activity) {
    Ads.loadNativeB(activity)
}
