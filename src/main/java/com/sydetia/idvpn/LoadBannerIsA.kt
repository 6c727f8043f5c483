/*
 * A suspending wrapper that passes banner A loading straight to Ads.
 */
package com.sydetia.idvpn

import android.app.Activity

suspend fun ScreenLoadingViewModel.loadBannerIsA(activity: Activity) {
    Ads.loadBannerIsA(activity)
}
