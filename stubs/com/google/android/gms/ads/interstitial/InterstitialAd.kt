// Stand-in for the Google Mobile Ads interstitial (com.google.android.gms.ads.interstitial): load
// fills with a placeholder ad on the main looper; show reports shown, then dismissed.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.postMain

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd : FullScreenAd() {
    fun show(activity: Activity) = present(null)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            postMain { callback.onAdLoaded(InterstitialAd()) }
    }
}
