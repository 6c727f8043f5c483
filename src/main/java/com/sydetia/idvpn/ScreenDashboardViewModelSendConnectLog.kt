/*
 * Logs a VPN connection to the server with the stored order id, the selected host and endpoint,
 * and the protocol, then acts on the reply. A reply containing "MESSAGE-" is shown as a message
 * dialog. "FALSE", "INVALID" and "UPDATE" stop the VPN and then wait one second. After that,
 * UPDATE offers to open the Play Store listing, and the other two go to Utils.handleAuthFailure,
 * which can finish the app. Empty or unrecognised replies are ignored.
 */
package com.sydetia.idvpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.security.Crypto
import kotlinx.coroutines.delay

suspend fun ScreenDashboardViewModel.sendConnectLog(context: Context, proto: String) {
    val dataOrderId = Utils.loadPrefs(context, "DATA-ORDERID")
    val pdata = "magicnum=6&" + Utils.getParams(context) + "&note=CONNECT&orderid=" + dataOrderId + "&vpnhostname=" + selectHostname + "&vpnipaddr=" + selectEndpoint + "&vpnproto=" + proto
    // Unlike the purchase report, there is no withContext here, so the request runs on the
    // caller's dispatcher; the same "+" to "CRYPTO" substitution applies.
    val xdata = Utils.requestUrlX(Crypto.encryptAes(pdata).replace("+", "CRYPTO"))
    if (xdata.isNotEmpty()) {
        // The check uses contains, not a prefix test, and replace removes every occurrence:
        // "XMESSAGE-Hi" is shown as "XHi".
        if (xdata.contains("MESSAGE-")) {
            localDialogData = LocalDialogData(
                message = xdata.replace("MESSAGE-", ""),
                negativeText = "Understood",
                onNegativeClick = {},
                title = "Message",
                type = LocalDialogType.CONFIRM
            )
        } else if (xdata == "FALSE" || xdata == "INVALID" || xdata == "UPDATE") {
            // The VPN is stopped before any dialog, so all three codes disconnect.
            requestStopVpn(context)
            delay(1000L)
            // For FALSE or INVALID, finishAffinity(1000L) is called only if handleAuthFailure
            // returns true.
            if (xdata == "UPDATE") localDialogData = LocalDialogData(
                message = "Please update to the latest version to connect to the VPN. Try closing and reopening Google Play or using Google Play's update check feature to find the latest version and upgrade.",
                title = "New version avaiable",
                negativeText = "Cancel",
                positiveText = "Check",
                onNegativeClick = {},
                onPositiveClick = {
                    val appPackageName = context.packageName
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                },
                type = LocalDialogType.CONFIRM
            ) else if (Utils.handleAuthFailure(context, xdata)) finishAffinity(1000L)
        }
    }
}
