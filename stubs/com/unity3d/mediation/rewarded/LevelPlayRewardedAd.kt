// Stand-in for the Unity LevelPlay rewarded ad (com.unity3d.mediation.rewarded): loadAd fills on
// the main looper; showAd reports displayed, rewarded, then closed.
package com.unity3d.mediation.rewarded

import android.app.Activity
import com.unity3d.mediation.postMain

interface LevelPlayRewardedAdListener {
    fun onAdLoaded() {}
    fun onAdDisplayed() {}
    fun onAdRewarded() {}
    fun onAdClosed() {}
}

class LevelPlayRewardedAd(adUnitId: String) {
    private var listener: LevelPlayRewardedAdListener? = null
    fun setListener(listener: LevelPlayRewardedAdListener) {
        this.listener = listener
    }
    fun loadAd() = postMain { listener?.onAdLoaded() }
    fun showAd(activity: Activity) {
        listener?.onAdDisplayed()
        listener?.onAdRewarded()
        listener?.onAdClosed()
    }
}
