/*
 * Hands the activity to Ads.loadInterB and does nothing else.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadInterB(activity: Activity) {
    Ads.loadInterB(activity)
}
