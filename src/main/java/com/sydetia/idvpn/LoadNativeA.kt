/*
 * Hands the activity to Ads.loadNativeA and does nothing else.
 */
package com.sydetia.idvpn

import android.app.Activity

fun loadNativeA(activity: Activity) {
    Ads.loadNativeA(activity)
}
