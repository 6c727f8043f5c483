// Stand-in for the IronSource LevelPlay native ad (com.ironsource.mediationsdk.ads.nativead, not on
// Maven Central): loadAd fills on the main looper with a placeholder that has no assets.
package com.ironsource.mediationsdk.ads.nativead

import android.os.Handler
import android.os.Looper

interface LevelPlayNativeAdListener {
    fun onAdLoaded(nativeAd: LevelPlayNativeAd) {}
    fun onAdLoadFailed(nativeAd: LevelPlayNativeAd) {}
}

class LevelPlayNativeAd private constructor(private val listener: LevelPlayNativeAdListener?) {
    class Builder {
        private var listener: LevelPlayNativeAdListener? = null
        fun withListener(listener: LevelPlayNativeAdListener) = apply { this.listener = listener }
        fun build() = LevelPlayNativeAd(listener)
    }
    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoaded(this) }
    }
}
