/*
 * Hands the activity to Ads.loadAppOpen and does nothing else.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadAppOpen(activity: Activity) {
    Ads.loadAppOpen(activity)
}
