/*
 * Runs one dashboard tick on a Timer. It advances a shared tick counter, reloads the web dashboard
 * every hundredth tick, and measures latency while connected. When not connected, it resets the
 * activity's connection timers and shows placeholder text. Slow work runs on Dispatchers.IO, and
 * view changes are posted to Dispatchers.Main.
 */
package com.sydetia.idvpn

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardTimerTask(
    private val count: Ref.IntRef,
    private val buttonControl: Button,
    private val activity: DashboardActivity,
    private val webView: WebView,
    private val prefs: SharedPreferences,
    private val textViewLatency: TextView,
    private val textViewCredits: TextView
) : TimerTask() {

    override fun run() {
        // Exceptions are caught so that an error in one tick cannot escape run() and stop the
        // Timer's later ticks.
        try {
            // The counter is shared through the IntRef, so the caller sees the same count; for
            // example, going from 99 to 100 triggers a reload.
            count.element++
            // Every 100 ticks the dashboard page is reloaded with the app and device description
            if (count.element % 100 == 0) {
                try {
                    GlobalScope.launch(Dispatchers.IO) {
                        // The release name comes from scanning the VERSION_CODES fields for the
                        // one equal to SDK_INT; if none matches, the string ends in "null".
                        val dashboardMessage = Build.MANUFACTURER + " " +
                                Build.MODEL + " " + Build.VERSION.RELEASE + " " +
                                Build.VERSION_CODES::class.java.fields.firstOrNull { it.getInt(null) == Build.VERSION.SDK_INT }?.name
                        withContext(Dispatchers.Main) {
                            // For example, the package name "com.sydetia.idvpn" becomes "IDVPN".
                            val message = activity.applicationContext.packageName.toString()
                                .replace("com.sydetia.", "", false).uppercase()
                            webView.loadUrl("https://vpn-provider.example/repository/dashboard.php?message=$message $dashboardMessage")
                        }
                    }
                } catch (ex: Exception) {
                }
            }

            // The button label is read as the connection state, and a blank ipaddr also counts as
            // disconnected.
            if (ipaddr != "" && buttonControl.text == "DISCONNECT") {
                GlobalScope.launch(Dispatchers.IO) {
                    // The port comes from SSL_PORT, which defaults to an empty string.
                    val latency = Utils.pingIPAddress(
                        ipaddr,
                        prefs.getString("SSL_PORT", "").toString()
                    )
                    withContext(Dispatchers.Main) {
                        textViewLatency.text = "Latency: " + latency + "ms"
                        // The colour is chosen from the latency in milliseconds.
                        textViewLatency.setTextColor(
                            Color.parseColor(
                                Utils.htmlColor(latency.toInt())
                            )
                        )
                    }
                }
            } else {
                // Both connection timers are cleared on each disconnected tick.
                activity.timeconnect = 0
                activity.timeleft = 0L
                GlobalScope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        textViewLatency.text = "Latency: ---ms"

                        textViewLatency.setTextColor(
                            ContextCompat.getColor(
                                activity,
                                com.sydetia.idvpn.R.color.ic_launcher_background
                            )
                        )
                        textViewCredits.setText("Credits")
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
