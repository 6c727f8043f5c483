/*
 * Passes the activity to Ads.loadBannerA as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadBannerAStep(activity: Activity) {
    Ads.loadBannerA(activity)
}
