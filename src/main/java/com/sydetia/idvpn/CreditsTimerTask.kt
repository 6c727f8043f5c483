/*
 * Timer task that counts down the dashboard's remaining seconds by one on each run, and
 * disconnects the VPN once none are left while connected. It changes the activity's timeleft and
 * timeconnect on the timer thread. It switches to the main thread only to redraw the credits
 * label.
 */
package com.sydetia.idvpn

import android.widget.TextView
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreditsTimerTask(
    private val activity: DashboardActivity,
    private val textViewCredits: TextView
) : TimerTask() {

    override fun run() {
        try {
            // While zeroads is "1", the countdown stays frozen.
            if (activity.zeroads == "1") return
            if (activity.timeleft > 0) {
                activity.timeleft -= 1
                GlobalScope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        // Example: a timeleft of 3725 is shown as 1h 02m 05s.
                        val timestamp = String.format(
                            "%dh %02dm %02ds",
                            activity.timeleft / 3600,
                            (activity.timeleft % 3600) / 60,
                            activity.timeleft % 60
                        )
                        textViewCredits.text = timestamp
                    }
                }
            } else if (activity.timeconnect == 1) {
                // Time is used up: drop the connection
                activity.timeconnect = 0
                activity.startVpnService(VpnAction.ACTION_DISCONNECT)
                activity.vpnThread.stopProcess()
            }
        } catch (_: Exception) {
        }
    }
}
