package com.sydetia.idvpn

import android.app.Activity

/**
 * Suspends until Ads.loadInterB finishes, so a caller's launch owns its lifetime.
 */
suspend fun ScreenLoadingViewModel.loadInterB(activity: Activity) {
    Ads.loadInterB(activity)
}
