/*
 * A suspending wrapper that passes banner B loading straight to Ads.
 */
package com.sydetia.idvpn

import android.app.Activity

suspend fun ScreenLoadingViewModel.loadBannerIsB(activity: Activity) {
    Ads.loadBannerIsB(activity)
}
