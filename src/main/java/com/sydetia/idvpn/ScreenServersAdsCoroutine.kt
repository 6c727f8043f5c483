package com.sydetia.idvpn

import android.app.Activity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each load call is launched on the Main dispatcher from the scope, while the delay suspends only
 * this coroutine, so the second round starts 5000 ms later.
 */
internal suspend fun screenServersAdsCoroutine(
    view: ScreenServersViewModel,
    context: Activity,
    scope: CoroutineScope,
) {
    // AdMob is preferred over Unity, and the second round omits the rewarded ad.
    if (!view.isZeroAds(context)) {

        if (view.canShowAdMob(context)) {
            scope.launch(Dispatchers.Main) { view.loadAdMobBanner(context) }
            scope.launch(Dispatchers.Main) { view.loadAdMobInterstitial(context) }
            scope.launch(Dispatchers.Main) { view.loadAdMobRewardedInter(context) }

            delay(5000L)

            scope.launch(Dispatchers.Main) { view.loadAdMobBanner(context) }
            scope.launch(Dispatchers.Main) { view.loadAdMobInterstitial(context) }

        } else if (view.canShowUnity(context)) {
            scope.launch(Dispatchers.Main) { view.loadUnityBanner(context) }
            scope.launch(Dispatchers.Main) { view.loadUnityInterstitial(context) }

            delay(5000L)

            scope.launch(Dispatchers.Main) { view.loadUnityBanner(context) }
            scope.launch(Dispatchers.Main) { view.loadUnityInterstitial(context) }
        }

    }

    // This runs whether or not isZeroAds is true, so the rewarded ad is requested even when the
    // rounds above are skipped.
    if (view.canShowAdMob(context)) {
        scope.launch(Dispatchers.Main) { view.loadAdMobRewarded(context) }
    } else if (view.canShowUnity(context)) {
        scope.launch(Dispatchers.Main) { view.loadUnityRewarded(context) }
    }
}
