package com.sydetia.idvpn

import android.app.Activity

/**
 * Suspends on Ads.loadAppOpen; cancelled with the calling coroutine's scope.
 */
suspend fun ScreenLoadingViewModel.loadAppOpen(activity: Activity) {
    Ads.loadAppOpen(activity)
}
