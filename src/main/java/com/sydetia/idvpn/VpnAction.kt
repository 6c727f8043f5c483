package com.sydetia.idvpn

import android.content.Intent

/**
 * Actions the dashboard view model sends to its screen.
 */
sealed class VpnAction {
    data class VpnPrepare(val intent: Intent) : VpnAction()
}
