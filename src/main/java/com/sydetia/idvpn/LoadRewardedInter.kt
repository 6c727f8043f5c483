/*
 * Hands the activity to Ads.loadRewardedInter and does nothing else.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadRewardedInter(activity: Activity) {
    Ads.loadRewardedInter(activity)
}
