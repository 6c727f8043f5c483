// Stand-in for the Unity LevelPlay interstitial (com.unity3d.mediation.interstitial): loadAd fills
// on the main looper; showAd reports displayed, then closed.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.unity3d.mediation.postMain

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded() {}
    fun onAdDisplayed() {}
    fun onAdClosed() {}
}

class LevelPlayInterstitialAd(adUnitId: String) {
    private var listener: LevelPlayInterstitialAdListener? = null
    fun setListener(listener: LevelPlayInterstitialAdListener) {
        this.listener = listener
    }
    fun loadAd() = postMain { listener?.onAdLoaded() }
    fun showAd(activity: Activity) {
        listener?.onAdDisplayed()
        listener?.onAdClosed()
    }
}
