// Stand-in for the Unity LevelPlay banner (com.unity3d.mediation.banner): loadAd fills on the main
// looper; it has nothing to draw (Ads.kt draws a placeholder box).
package com.unity3d.mediation.banner

import android.content.Context
import com.unity3d.mediation.postMain

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded() {}
    fun onAdLoadFailed() {}
}

class LevelPlayBannerAdView(context: Context, adUnitId: String) {
    private var listener: LevelPlayBannerAdViewListener? = null
    fun setBannerListener(listener: LevelPlayBannerAdViewListener) {
        this.listener = listener
    }
    fun loadAd() = postMain { listener?.onAdLoaded() }
}
