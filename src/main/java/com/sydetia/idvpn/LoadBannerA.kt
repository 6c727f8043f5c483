/*
 * Hands the activity to Ads.loadBannerA and does nothing else.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadBannerA(activity: Activity) {
    Ads.loadBannerA(activity)
}
