/*
 * Collects VPN actions from a flow and, for a prepare action, launches that action's intent
 * through the activity result launcher, whose registered callback receives the outcome.
 */
package com.sydetia.idvpn

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import kotlinx.coroutines.flow.FlowCollector

class ScreenDashboardVpnCollector(
    private val vpnPrepare: ManagedActivityResultLauncher<Intent, ActivityResult>
) : FlowCollector<VpnAction> {
    
    override suspend fun emit(value: VpnAction) {
        when (value) {
            is VpnAction.VpnPrepare -> vpnPrepare.launch(value.intent)
        }
    }
}
