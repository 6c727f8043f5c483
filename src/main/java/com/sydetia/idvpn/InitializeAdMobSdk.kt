/*
 * Starts the Google Mobile Ads SDK and sets Vungle and LevelPlay privacy flags. It then hands off
 * to the view model's IronSource initialization and saves the current time in seconds.
 */
package com.sydetia.idvpn

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayPrivacySettings
import com.vungle.ads.VunglePrivacySettings

fun initializeAdMobSdk(
    context: Context,
    model: ScreenLoadingViewModel,
    activity: Activity,
    viewMain: viewMain
) {
    // The completion callback is empty, so the steps below do not wait for this initialization to
    // finish.
    MobileAds.initialize(context) {}

    VunglePrivacySettings.setGDPRStatus(true, "1.0.0")
    VunglePrivacySettings.setCOPPAStatus(false)
    VunglePrivacySettings.setCCPAStatus(true)

    LevelPlayPrivacySettings.setGDPRConsents(
        mapOf("UnityAds" to true, "IronSource" to false)
    )
    LevelPlayPrivacySettings.setCOPPA(false)
    LevelPlayPrivacySettings.setCCPA(true)

    LevelPlay.setMetaData("do_not_sell", "true")
    LevelPlay.setMetaData("Yandex_COPPA", "true")

    // LevelPlay (IronSource) is initialized once the privacy settings above are applied
    model.initializeIronSourceSdk(activity, viewMain)
    // Saved as a string of whole seconds with integer division, so 5999 ms becomes "5".
    Utils.savePrefs(context, "DATA-UNIXTIME", (System.currentTimeMillis()/1000).toString())
}
