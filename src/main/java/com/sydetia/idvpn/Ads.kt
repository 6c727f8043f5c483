/*
 * Loads ads from AdMob and Unity LevelPlay into the flow slots of Ads and shows the full-screen
 * kinds. Each load function builds an ad object and attaches a listener. On success the listener
 * stores the ad in its slot and clears the loading flag, if the slot has one. On failure only the
 * flag is cleared. The show functions try the AdMob slot first and fall back to the LevelPlay
 * slot. When an ad appears its slot is emptied and its show flag drops, and when it closes the
 * flag rises again and the caller's onDismiss runs. The composables at the end draw one fixed
 * placeholder box.
 */
package com.sydetia.idvpn

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdListener
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlinx.coroutines.flow.MutableStateFlow
import com.google.android.gms.ads.nativead.NativeAd as AdMobNativeAd

/**
 * The ad slots of both networks: the "Is" slots are Unity LevelPlay (IronSource), the others AdMob.
 * A slot holds its ad from load until it is shown; a show* flag is false while that kind is on
 * screen. Callers decide whether to load (zero-ads, DATA-SHOWADMOB, DATA-SHOWUNITY).
 */
object Ads {
    /**
     * Written only by the onAdLoaded listener in loadBanner, so it holds a view that has finished
     * loading. Each call to loadBannerB builds a new AdView, which replaces the previous one here.
     */
    val bannerB = MutableStateFlow<AdView?>(null)
    /**
     * Set to true as soon as loadBannerB is called, and set back to false by the success listener
     * or the failure listener.
     */
    val bannerBLoading = MutableStateFlow(false)
    val bannerIsB = MutableStateFlow<LevelPlayBannerAdView?>(null)
    val bannerIsBLoading = MutableStateFlow(false)
    val nativeA = MutableStateFlow<AdMobNativeAd?>(null)
    val nativeALoading = MutableStateFlow(false)
    val nativeIs = MutableStateFlow<LevelPlayNativeAd?>(null)
    val nativeIsLoading = MutableStateFlow(false)
    /**
     * Read and emptied by showInterA. When it is null, that call falls back to interIsA.
     */
    val interA = MutableStateFlow<InterstitialAd?>(null)
    val interIsA = MutableStateFlow<LevelPlayInterstitialAd?>(null)
    val interB = MutableStateFlow<InterstitialAd?>(null)
    val interIsB = MutableStateFlow<LevelPlayInterstitialAd?>(null)
    val rewarded = MutableStateFlow<RewardedAd?>(null)
    val rewardedIs = MutableStateFlow<LevelPlayRewardedAd?>(null)
    val rewardedInter = MutableStateFlow<RewardedInterstitialAd?>(null)
    /**
     * True means no ad of this kind is on screen. The show callbacks set it to false when the ad
     * appears and back to true when it closes.
     */
    val showInterA = MutableStateFlow(true)
    val showInterB = MutableStateFlow(true)
    val showRewarded = MutableStateFlow(true)
    val showRewardedInter = MutableStateFlow(true)

    // Loaded but not shown by any screen yet
    private val bannerA = MutableStateFlow<AdView?>(null)
    private val bannerIsA = MutableStateFlow<LevelPlayBannerAdView?>(null)
    private val nativeB = MutableStateFlow<AdMobNativeAd?>(null)
    /**
     * A plain var, not a flow, so nothing can observe it. Only the success callback in loadAppOpen
     * writes it.
     */
    private var appOpen: AppOpenAd? = null

    /**
     * Builds a new AdRequest on every call, so each AdMob load sends its own request.
     */
    private fun request() = AdRequest.Builder().build()

    /**
     * Only the success callback is overridden, so a failed load leaves the previous value of
     * appOpen as it was.
     */
    fun loadAppOpen(activity: Activity) {
        AppOpenAd.load(activity, "app-open", request(), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) { appOpen = ad }
        })
    }

    /**
     * The A variants pass null for the loading flag, so every loading?.value assignment inside is
     * skipped for them.
     */
    fun loadBannerA(activity: Activity) = loadBanner(activity, "banner-a", bannerA, null)
    fun loadBannerB(activity: Activity) = loadBanner(activity, "banner-b", bannerB, bannerBLoading)
    fun loadBannerIsA(activity: Activity) = loadBannerIs(activity, "banner-is-a", bannerIsA, null)
    fun loadBannerIsB(activity: Activity) = loadBannerIs(activity, "banner-is-b", bannerIsB, bannerIsBLoading)
    fun loadNativeA(activity: Activity) = loadNative(activity, "native-a", nativeA, nativeALoading)
    fun loadNativeB(activity: Activity) = loadNative(activity, "native-b", nativeB, null)
    /**
     * The interstitial loaders take no loading flag, so a failed load leaves the slot unchanged.
     */
    fun loadInterB(activity: Activity) = loadInter(activity, "inter-b", interB)
    fun loadInterIsA(activity: Activity) = loadInterIs("inter-is-a", interIsA)
    fun loadInterIsB(activity: Activity) = loadInterIs("inter-is-b", interIsB)

    /**
     * The slot receives the view only after it reports onAdLoaded, so an observer never gets a
     * view that has not finished loading.
     */
    private fun loadBanner(activity: Activity, unit: String, slot: MutableStateFlow<AdView?>, loading: MutableStateFlow<Boolean>?) {
        loading?.value = true
        AdView(activity).apply {
            adUnitId = unit
            adListener = object : AdListener() {
                // this@apply is required because a bare this inside the anonymous object would be
                // the AdListener, not the AdView.
                override fun onAdLoaded() { slot.value = this@apply; loading?.value = false }
                override fun onAdFailedToLoad(error: LoadAdError) { loading?.value = false }
            }
            loadAd(request())
        }
    }

    /**
     * Follows the same path as loadBanner for a LevelPlay view built with the unit string.
     */
    private fun loadBannerIs(activity: Activity, unit: String, slot: MutableStateFlow<LevelPlayBannerAdView?>, loading: MutableStateFlow<Boolean>?) {
        loading?.value = true
        LevelPlayBannerAdView(activity, unit).apply {
            setBannerListener(object : LevelPlayBannerAdViewListener {
                override fun onAdLoaded() { slot.value = this@apply; loading?.value = false }
                override fun onAdLoadFailed() { loading?.value = false }
            })
            loadAd()
        }
    }

    /**
     * The forNativeAd lambda receives the loaded ad, and failures arrive only through the listener
     * passed to withAdListener.
     */
    private fun loadNative(activity: Activity, unit: String, slot: MutableStateFlow<AdMobNativeAd?>, loading: MutableStateFlow<Boolean>?) {
        loading?.value = true
        AdLoader.Builder(activity, unit)
            .forNativeAd { slot.value = it; loading?.value = false }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) { loading?.value = false }
            })
            .build()
            .loadAd(request())
    }

    /**
     * On success the ad passed to the listener is stored. On failure only nativeIsLoading goes
     * back to false.
     */
    fun loadNativeIs(activity: Activity) {
        nativeIsLoading.value = true
        LevelPlayNativeAd.Builder().withListener(object : LevelPlayNativeAdListener {
            override fun onAdLoaded(nativeAd: LevelPlayNativeAd) { nativeIs.value = nativeAd; nativeIsLoading.value = false }
            override fun onAdLoadFailed(nativeAd: LevelPlayNativeAd) { nativeIsLoading.value = false }
        }).build().loadAd()
    }

    private fun loadInter(activity: Activity, unit: String, slot: MutableStateFlow<InterstitialAd?>) {
        InterstitialAd.load(activity, unit, request(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) { slot.value = ad }
        })
    }

    /**
     * The ad object itself is stored once it reports loaded, so the instance in the slot is the
     * one that later calls showAd.
     */
    private fun loadInterIs(unit: String, slot: MutableStateFlow<LevelPlayInterstitialAd?>) {
        LevelPlayInterstitialAd(unit).apply {
            setListener(object : LevelPlayInterstitialAdListener {
                override fun onAdLoaded() { slot.value = this@apply }
            })
            loadAd()
        }
    }

    /**
     * Fills rewarded, which is the first choice of showRewarded.
     */
    fun loadRewarded(activity: Activity) {
        RewardedAd.load(activity, "rewarded", request(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) { rewarded.value = ad }
        })
    }

    fun loadRewardedInter(activity: Activity) {
        RewardedInterstitialAd.load(activity, "rewarded-inter", request(), object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd) { rewardedInter.value = ad }
        })
    }

    /**
     * Fills rewardedIs, which is the fallback of showRewarded.
     */
    fun loadRewardedIs(activity: Activity) {
        LevelPlayRewardedAd("rewarded-is").apply {
            setListener(object : LevelPlayRewardedAdListener {
                override fun onAdLoaded() { rewardedIs.value = this@apply }
            })
            loadAd()
        }
    }

    // Shown: the slot empties and the flag drops; dismissed: the flag rises and onDismiss runs.
    private fun <T> callback(slot: MutableStateFlow<T?>, flag: MutableStateFlow<Boolean>, onDismiss: () -> Unit) =
        object : FullScreenContentCallback() {
            // The slot is emptied as the ad appears, so the same ad cannot be shown twice, and
            // another load is needed before the next show.
            override fun onAdShowedFullScreenContent() { slot.value = null; flag.value = false }
            override fun onAdDismissedFullScreenContent() { flag.value = true; onDismiss() }
        }

    // AdMob first, then Unity.
    private fun showInter(activity: Activity, slot: MutableStateFlow<InterstitialAd?>, slotIs: MutableStateFlow<LevelPlayInterstitialAd?>, flag: MutableStateFlow<Boolean>, onDismiss: () -> Unit) {
        // The let block returns the Unit result of show, which is non-null, so the Elvis fallback
        // runs only when slot.value is null. When both slots are empty nothing is shown and
        // onDismiss is never called.
        slot.value?.let { ad ->
            ad.fullScreenContentCallback = callback(slot, flag, onDismiss)
            ad.show(activity)
        } ?: slotIs.value?.let { ad ->
            ad.setListener(object : LevelPlayInterstitialAdListener {
                override fun onAdDisplayed() { slotIs.value = null; flag.value = false }
                override fun onAdClosed() { flag.value = true; onDismiss() }
            })
            ad.showAd(activity)
        }
    }

    /**
     * Pairs interA with interIsA and the showInterA flag. showInterB below does the same with the
     * B slots.
     */
    fun showInterA(activity: Activity, onDismiss: () -> Unit) = showInter(activity, interA, interIsA, showInterA, onDismiss)
    fun showInterB(activity: Activity, onDismiss: () -> Unit) = showInter(activity, interB, interIsB, showInterB, onDismiss)

    /**
     * The AdMob reward arrives through the lambda passed to show, and the LevelPlay reward through
     * onAdRewarded. onDismiss runs separately, when the ad closes.
     */
    fun showRewarded(activity: Activity, onDismiss: () -> Unit, onReward: () -> Unit) {
        rewarded.value?.let { ad ->
            ad.fullScreenContentCallback = callback(rewarded, showRewarded, onDismiss)
            ad.show(activity) { onReward() }
        } ?: rewardedIs.value?.let { ad ->
            ad.setListener(object : LevelPlayRewardedAdListener {
                override fun onAdDisplayed() { rewardedIs.value = null; showRewarded.value = false }
                override fun onAdRewarded() = onReward()
                override fun onAdClosed() { showRewarded.value = true; onDismiss() }
            })
            ad.showAd(activity)
        }
    }

    /**
     * Has no LevelPlay fallback, so when rewardedInter is empty the call does nothing and neither
     * callback runs.
     */
    fun showRewardedInter(activity: Activity, onDismiss: () -> Unit, onReward: () -> Unit) {
        rewardedInter.value?.let { ad ->
            ad.fullScreenContentCallback = callback(rewardedInter, showRewardedInter, onDismiss)
            ad.show(activity) { onReward() }
        }
    }
}

// A loaded banner or native ad shows in a 300 x 250 box marked "Ad".
@Composable
private fun AdPlaceholder(modifier: Modifier = Modifier) {
    // The size is applied after the caller's modifier, so a modifier passed in by the caller
    // cannot change the 300 x 250 box.
    Box(modifier = modifier.size(300.dp, 250.dp), contentAlignment = Alignment.Center) {
        Text(text = "Ad", color = Color.Gray)
    }
}

/**
 * The ad parameter is non-null, so callers must read a non-null value from the slot's flow before
 * drawing.
 */
@Composable
fun BannerAd(bannerB: AdView) = AdPlaceholder()

@Composable
fun BannerAdIs(bannerIsB: LevelPlayBannerAdView) = AdPlaceholder()

@Composable
fun NativeAd(modifier: Modifier = Modifier, nativeA: AdMobNativeAd, mode: String) = AdPlaceholder(modifier)

@Composable
fun NativeAdIs(modifier: Modifier = Modifier, nativeIs: LevelPlayNativeAd) = AdPlaceholder(modifier)
