/*
 * Maps the STATUS and MESSAGE broadcast extras onto the dashboard view model. STOP and SUCCESS
 * cancel the stored job and launch a replacement in scope, so each broadcast supersedes the last.
 * Any other status cancels the job and shows the message directly.
 */
package com.sydetia.idvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScreenDashboardReceiver(
    var job: Job?,
    private val scope: CoroutineScope,
    private val view: ScreenDashboardViewModel,
    private val viewMain: viewMain
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        // A missing intent or missing extras fall back to empty strings, which reach the final
        // branch.
        val status = intent?.getStringExtra("STATUS") ?: ""
        val message = intent?.getStringExtra("MESSAGE") ?: ""

        if (status == "STOP") {
            job?.cancel()
            job = scope.launch {
                viewMain.dismissDialog()
                view.connectionStatus = ConnectionStatus.STOP
                view.vpnMessage = ""
                view.vpnTime = 0
                view.vpnFreedomShare = false
            }
            return
        }

        if (status == "SUCCESS") {
            job?.cancel()
            job = scope.launch {
                view.vpnMessage = message
                delay(1000)
                view.connectionStatus = ConnectionStatus.SUCCESS
                view.vpnMessage = ""
                view.vpnBoostSpeed = false
                delay(1000)
                view.randomizeBackground()
            }
            return
        }

        // Cancelling stops a pending SUCCESS sequence from clearing this message after its delays.
        job?.cancel()
        view.vpnMessage = message
    }
}
