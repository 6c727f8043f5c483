/*
 * Stores the result of an ads check: any non-empty result sets ZEROADS to "1". An empty result
 * clears CODE and ZEROADS, then closes the app.
 */
package com.sydetia.idvpn

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import kotlin.system.exitProcess

fun handleAdsResult(activity: DashboardActivity, result: String?, editor: SharedPreferences.Editor) {
    try {
        // A null result is not equal to the empty string, so null also takes the ZEROADS branch.
        if (result != "") {
            editor.putString("ZEROADS", "1")
            editor.apply()
        } else {
            // No valid code: clear it and close the app
            ads = 0
            editor.putString("CODE", "")
            editor.putString("ZEROADS", "")
            editor.apply()
            Handler(Looper.getMainLooper()).postDelayed({
                activity.finishAffinity()
                exitProcess(-1)
            }, 1000)
        }
    } catch (_: Exception) {
    }
}
