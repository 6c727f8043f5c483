/*
 * Decides, from IAB TCF strings in the app's default preferences, whether personalized ads may be
 * shown and whether GDPR applies. canShowPersonalizedAds checks position 755 in both vendor
 * strings. It then requires consent for purposes 1, 3 and 4, and consent or legitimate interest
 * for 2, 7, 9 and 10.
 */
package com.sydetia.idvpn

import android.content.Context

object GDPRHelper {
    // Consent strings are 1-based sequences of '0'/'1' characters
    private fun hasAttribute(input: String, index: Int): Boolean =
        input.length >= index && input[index - 1] == '1'

    private fun hasConsentFor(list: List<Int>, purposeConsent: String, vendorConsent: Boolean) =
        list.all { hasAttribute(purposeConsent, it) } && vendorConsent

    /**
     * A purpose passes only through a matched pair: purpose and vendor legitimate interest, or
     * purpose and vendor consent.
     */
    private fun hasConsentOrLegitimateInterestFor(
        list: List<Int>, purposeConsent: String, purposeLI: String,
        vendorConsent: Boolean, vendorLI: Boolean
    ) = list.all {
        (hasAttribute(purposeLI, it) && vendorLI) || (hasAttribute(purposeConsent, it) && vendorConsent)
    }

    fun canShowPersonalizedAds(context: Context): Boolean {
        // The TCF keys are read from the app's default preferences file.
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        // Missing keys read as empty strings, which makes the result false.
        val purposeConsent = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsent = prefs.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""

        val googleId = 755
        val hasVendorConsent = hasAttribute(vendorConsent, googleId)
        val hasVendorLI = hasAttribute(vendorLI, googleId)

        val hasConsent = hasConsentFor(listOf(1, 3, 4), purposeConsent, hasVendorConsent)
        val hasLegitimateInterest = hasConsentOrLegitimateInterestFor(
            listOf(2, 7, 9, 10), purposeConsent, purposeLI, hasVendorConsent, hasVendorLI
        )

        return hasConsent && hasLegitimateInterest
    }

    fun isGDPR(context: Context): Boolean {
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        // An absent key reads as 0, which counts as not applying.
        return prefs.getInt("IABTCF_gdprApplies", 0) == 1
    }
}
