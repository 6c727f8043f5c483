/*
 * Passes the activity to Ads.loadInterIsA as one standalone step.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadInterIsAStep(activity: Activity) {
    Ads.loadInterIsA(activity)
}
