// Stand-in for the Vungle (Liftoff) ads SDK (com.vungle.ads, not on Maven Central): the privacy
// settings the app passes are accepted and dropped; no ads come from it here.
package com.vungle.ads

object VunglePrivacySettings {
    fun setGDPRStatus(optedIn: Boolean, consentMessageVersion: String) {}
    fun setCOPPAStatus(isUserCoppa: Boolean) {}
    fun setCCPAStatus(optedIn: Boolean) {}
}
