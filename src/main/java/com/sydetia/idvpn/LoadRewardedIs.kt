/*
 * Hands the activity to Ads.loadRewardedIs and does nothing else.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadRewardedIs(activity: Activity) {
    Ads.loadRewardedIs(activity)
}
