/*
 * Passes the activity to Ads.loadRewarded as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadRewardedStep(activity: Activity) {
    Ads.loadRewarded(activity)
}
