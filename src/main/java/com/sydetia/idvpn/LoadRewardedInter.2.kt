package com.sydetia.idvpn

import android.app.Activity

/**
 * Suspends on Ads.loadRewardedInter; meant to run inside a viewModelScope launch.
 */
suspend fun ScreenLoadingViewModel.loadRewardedInter(activity: Activity) {
    Ads.loadRewardedInter(activity)
}
