// Stand-in for the Google Mobile Ads native ad (com.google.android.gms.ads.nativead): a placeholder
// with no assets, handed out by the stand-in AdLoader.
package com.google.android.gms.ads.nativead

class NativeAd {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
