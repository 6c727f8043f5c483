/*
 * Stores an ad-removal code in preferences when the lookup result is non-empty, and otherwise
 * tells the user it is invalid or used; any exception is silently dropped.
 */
package com.sydetia.idvpn

import android.content.SharedPreferences
import android.widget.Toast
import kotlin.jvm.internal.Ref

// Stores the ad-removal code when a non-empty result was returned for it
fun applyAdCode(result: Ref.ObjectRef<String>, activity: DashboardActivity, editor: SharedPreferences.Editor, code: String) {
    try {
        if(result.element != ""){
            Toast.makeText(activity.applicationContext, "Ads will be removed, thanks!", Toast.LENGTH_SHORT).show()
            editor.putString("CODE", code)
            editor.putString("ZEROADS", "1")
            // Both keys are written together, and apply() saves them asynchronously.
            editor.apply()
        }
        else{
            Toast.makeText(activity.applicationContext, "Code does not exist or has been used!", Toast.LENGTH_SHORT).show()
        }
    } catch (ex: Exception) {
    }
}
