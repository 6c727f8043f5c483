// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not on Maven Central): only
// what Ads.kt and InitializeAdMobSdk.kt call. No network: a load fills with a placeholder ad, posted
// to the main looper; a full-screen show reports shown, gives the reward (where the kind has one),
// then dismissed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

internal fun postMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = postMain(listener)
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

/** A banner; here it has nothing to draw (Ads.kt draws a placeholder box). */
class AdView(context: Context) {
    var adUnitId = ""
    var adListener = AdListener()
    fun loadAd(request: AdRequest) = postMain { adListener.onAdLoaded() }
}

class AdLoader private constructor(private val onLoaded: NativeAd.OnNativeAdLoadedListener?) {
    class Builder(context: Context, adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onLoaded = listener }
        // Loads never fail here, so the listener is not kept.
        fun withAdListener(listener: AdListener) = this
        fun build() = AdLoader(onLoaded)
    }
    fun loadAd(request: AdRequest) = postMain { onLoaded?.onNativeAdLoaded(NativeAd()) }
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}

/** What the full-screen kinds share here: shown, the reward if any, dismissed. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    protected fun present(reward: OnUserEarnedRewardListener?) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        reward?.onUserEarnedReward()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
