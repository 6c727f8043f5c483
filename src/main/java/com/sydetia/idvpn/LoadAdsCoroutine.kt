/*
 * Starts ad loading for the loading screen's view model by picking one ad network per call, with
 * AdMob taking precedence over Unity. Each ad format is loaded in its own coroutine, launched in
 * viewModelScope on the main dispatcher, so the loads start in the order listed but can finish in
 * any order, and they end when the view model's scope is cancelled. If neither network is allowed,
 * nothing is launched.
 */
package com.sydetia.idvpn

import android.app.Activity

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun ScreenLoadingViewModel.loadAdsCoroutine(activity: Activity) {
    // The zero-ads check gates only this block; the rewarded load below still runs when it is true.
    if (!isZeroAds(activity)) {
        if (canShowAdMob(activity)) {
            viewModelScope.launch(Dispatchers.Main) { loadBannerAStep(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadBannerBStep(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadNativeAStep(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadNativeBStep(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadInterB(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadRewardedInter(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadAppOpen(activity) }
        } else if (canShowUnity(activity)) {
            // This branch is reached only when AdMob is not allowed for this activity.
            viewModelScope.launch(Dispatchers.Main) { loadBannerIsA(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadBannerIsB(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadInterIsAStep(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadInterIsBStep(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadNativeIsStep(activity) }
        }
    }
    // The same AdMob-before-Unity order applies here; only one rewarded load starts, or none if
    // neither network is allowed.
    if (canShowAdMob(activity)) {
        viewModelScope.launch(Dispatchers.Main) { loadRewardedStep(activity) }
    } else if (canShowUnity(activity)) {
        viewModelScope.launch(Dispatchers.Main) { loadRewardedIsStep(activity) }
    }
}
