/*
 * Picks one ad network and starts each of its ad loads as a separate main-thread coroutine, so
 * this suspend function waits only on its own delay. AdMob is checked before Unity, and the same
 * two checks decide which rewarded load runs at the end.
 */
package com.sydetia.idvpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun loadDashboardAds(view: ScreenDashboardViewModel, activity: Activity, scope: CoroutineScope) {
    // When isZeroAds is true, only the rewarded load below still runs.
    if (!view.isZeroAds(activity)) {
        if (view.canShowAdMob(activity)) {
            scope.launch(Dispatchers.Main) { loadRewardedInter(activity) }
            scope.launch(Dispatchers.Main) { loadInterB(activity) }
            scope.launch(Dispatchers.Main) { loadAppOpen(activity) }
            // Banner and native loads start five seconds after the full-screen formats, because
            // the suspension happens here, before those launches.
            delay(5000L)
            scope.launch(Dispatchers.Main) { loadBannerA(activity) }
            scope.launch(Dispatchers.Main) { loadNativeA(activity) }
        } else if (view.canShowUnity(activity)) {
            scope.launch(Dispatchers.Main) { Ads.loadInterIsA(activity) }
            scope.launch(Dispatchers.Main) { Ads.loadInterIsB(activity) }
            delay(5000L)
            scope.launch(Dispatchers.Main) { Ads.loadBannerIsA(activity) }
            scope.launch(Dispatchers.Main) { Ads.loadNativeIs(activity) }
        }
    }

    if (view.canShowAdMob(activity)) {
        scope.launch(Dispatchers.Main) { loadRewarded(activity) }
    } else if (view.canShowUnity(activity)) {
        scope.launch(Dispatchers.Main) { loadRewardedIs(activity) }
    }
}
