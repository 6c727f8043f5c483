// Stand-in for Google's User Messaging Platform (com.google.android.ump, not on Maven Central):
// no form is ever needed here. An info update answers at once that consent is not required, the
// form call reports no error, and reset() puts the status back to unknown.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val message: String)

class ConsentRequestParameters {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation {
    /** 0 unknown, 1 not required (the values the SDK uses). */
    var consentStatus = 0
        private set

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    ) {
        consentStatus = 1
        onSuccess()
    }

    fun reset() {
        consentStatus = 0
    }
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) = onDismissed(null)
}
