/*
 * Asks Google's User Messaging Platform for updated consent information, then initializes the ad
 * SDK with the given view. If the update succeeds, initialization runs in the consent form
 * callback. If the update fails, initialization runs directly and no form is shown.
 */
package com.sydetia.idvpn

import android.app.Activity

import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

fun ScreenLoadingViewModel.requestConsentInfo(activity: Activity, main: viewMain) {
    val params =
        ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
    val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
    consentInformation.requestConsentInfoUpdate(
        activity,
        params, {
            // Show the consent form if needed, then start the ad SDK either way
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                initializeAdMobSdk(activity, main)
            }
        }, {
            initializeAdMobSdk(activity, main)
        }
    )
}
