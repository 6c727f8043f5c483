// Stand-in for the Google Mobile Ads app-open ad (com.google.android.gms.ads.appopen): load fills
// with a placeholder ad on the main looper (nothing in the app shows it).
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.postMain

class AppOpenAd {
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            postMain { callback.onAdLoaded(AppOpenAd()) }
    }
}
