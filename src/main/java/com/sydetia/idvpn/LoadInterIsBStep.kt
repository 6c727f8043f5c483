/*
 * Passes the activity to Ads.loadInterIsB as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadInterIsBStep(activity: Activity) {
    Ads.loadInterIsB(activity)
}
