// Stand-in for the Google Mobile Ads rewarded ad (com.google.android.gms.ads.rewarded): load fills
// with a placeholder ad on the main looper; show reports shown, gives the reward, then dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.postMain

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd : FullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(listener)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            postMain { callback.onAdLoaded(RewardedAd()) }
    }
}
