/*
 * Passes the activity to Ads.loadBannerB as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadBannerBStep(activity: Activity) {
    Ads.loadBannerB(activity)
}
