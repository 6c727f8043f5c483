/*
 * Passes the activity to Ads.loadRewardedIs as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadRewardedIsStep(activity: Activity) {
    Ads.loadRewardedIs(activity)
}
