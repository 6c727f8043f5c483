/*
 * Hands the activity to Ads.loadRewarded and does nothing else.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadRewarded(activity: Activity) {
    Ads.loadRewarded(activity)
}
