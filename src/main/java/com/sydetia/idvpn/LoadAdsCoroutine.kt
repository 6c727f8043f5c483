package com.sydetia.idvpn

import android.app.Activity

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each loader gets its own coroutine, so one slow or failing load does not hold back the others.
 */
fun ScreenLoadingViewModel.loadAdsCoroutine(activity: Activity) {
    // The zero-ads check gates only this block; part 13 or 14 below still loads when it is true.
    if (!isZeroAds(activity)) {
        // AdMob wins over Unity; at most one network's set of loaders starts.
        if (canShowAdMob(activity)) {
            viewModelScope.launch(Dispatchers.Main) { loadAdsPart1(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadAdsPart2(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadAdsPart3(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadAdsPart4(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadInterB(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadRewardedInter(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadAppOpen(activity) }
        } else if (canShowUnity(activity)) {
            viewModelScope.launch(Dispatchers.Main) { loadBannerIsA(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadBannerIsB(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadAdsPart10(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadAdsPart11(activity) }
            viewModelScope.launch(Dispatchers.Main) { loadAdsPart12(activity) }
        }
    }
    // Checked apart from isZeroAds, so exactly one of these runs whenever either network is
    // allowed.
    if (canShowAdMob(activity)) {
        viewModelScope.launch(Dispatchers.Main) { loadAdsPart13(activity) }
    } else if (canShowUnity(activity)) {
        viewModelScope.launch(Dispatchers.Main) { loadAdsPart14(activity) }
    }
}
