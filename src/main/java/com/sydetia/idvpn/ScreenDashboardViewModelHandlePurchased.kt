/*
 * Reports a finished in-app purchase to the server and acts on the reply. Only a "TRUE" reply
 * leads to consuming the purchase through billingClient. Once consumption succeeds, the order id
 * and an ad-free flag are saved to prefs and a confirmation dialog is shown; closing it sets
 * finishAffinity after one second. Any other non-empty reply shows an "Invalid data!" toast, and
 * an empty reply does nothing.
 */
package com.sydetia.idvpn

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.security.Crypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun ScreenDashboardViewModel.handlePurchased(
    context: Context,
    orderState: String,
    orderJson: String,
    orderSku: String,
    orderToken: String,
    orderId: String?,
    orderDays: Int,
    purchase: Purchase
) {
    // orderState is sent twice, as the IAP- note suffix and as orderstate; a null orderId is
    // appended as the text "null".
    val pdata = "magicnum=2&" + Utils.getParams(context) + "&note=IAP-" + orderState + "&orderjson=" + orderJson + "&ordersku=" + orderSku + "&ordertoken=" + orderToken + "&orderid=" + orderId + "&orderdays=" + orderDays.toString() + "&orderstate=" + orderState
    val xdata = withContext(Dispatchers.Main) {
        // Each "+" in the encrypted payload is replaced with "CRYPTO" before it is sent.
        Utils.requestUrlX(Crypto.encryptAes(pdata).replace("+", "CRYPTO"))
    }
    if (xdata.isNotEmpty()) {
        if (xdata == "TRUE") {
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build()
            // If billingClient is null, nothing is consumed, saved or shown, even though the
            // server accepted the order.
            billingClient?.consumeAsync(
                consumeParams
            ) { billingResult: BillingResult, _: String? ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // orderId.toString() stores "null" when no order id was given.
                    this@handlePurchased.orderId = orderId.toString()
                    Utils.savePrefs(context, "DATA-ORDERID", this@handlePurchased.orderId)
                    Utils.savePrefs(context, "DATA-ZEROADS", "1")
                    localDialogData = LocalDialogData(
                        message = "Congratulations on your successful payment! Thank you for your support. The GPA... shown above is the transaction id, valid for "
                                + orderDays
                                + " days zero ads. Please reopen the app to experience this feature. Don't hesitate to contact us for assistance.",
                        title = orderId.toString(),
                        negativeText = "Understood",
                        onNegativeClick = {
                            viewModelScope.launch {
                                // The one-second wait runs in viewModelScope, so setting
                                // finishAffinity does not block the dialog callback.
                                delay(1000L)
                                finishAffinity = true
                            }
                        },
                        type = LocalDialogType.CONFIRM
                    )
                }
            }
        } else {
            // Reached for any non-empty reply other than the exact string "TRUE".
            showDialogToast("Invalid data!")
        }
    }
}
