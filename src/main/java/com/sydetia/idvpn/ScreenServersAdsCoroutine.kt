package com.sydetia.idvpn

import android.app.Activity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each show call is launched on the Main dispatcher from the scope, while the delay suspends only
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
            scope.launch(Dispatchers.Main) { view.showAdMobBanner(context) }
            scope.launch(Dispatchers.Main) { view.showAdMobInterstitial(context) }
            scope.launch(Dispatchers.Main) { view.showAdMobRewarded(context) }

            delay(5000L)

            scope.launch(Dispatchers.Main) { view.showAdMobBanner(context) }
            scope.launch(Dispatchers.Main) { view.showAdMobInterstitial(context) }

        } else if (view.canShowUnity(context)) {
            scope.launch(Dispatchers.Main) { view.showUnityBanner(context) }
            scope.launch(Dispatchers.Main) { view.showUnityInterstitial(context) }

            delay(5000L)

            scope.launch(Dispatchers.Main) { view.showUnityBanner(context) }
            scope.launch(Dispatchers.Main) { view.showUnityInterstitial(context) }
        }

    }

    // This runs whether or not isZeroAds is true, so the "only" variant is requested even when the
    // rounds above are skipped.
    if (view.canShowAdMob(context)) {
        scope.launch(Dispatchers.Main) { view.showAdMobOnly(context) }
    } else if (view.canShowUnity(context)) {
        scope.launch(Dispatchers.Main) { view.showUnityOnly(context) }
    }
}
