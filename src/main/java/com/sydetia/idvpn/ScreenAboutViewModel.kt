/*
 * Backs the About screen by loading the stored hash, order id and expiry once, and by redeeming or
 * revoking a code after the user types a matching confirmation number. Both actions build a query
 * from Utils.getParams, encrypt it with Crypto.encryptAes and send it through Utils.requestUrlX.
 * Prefs and the observable order fields change only when the reply is exactly TRUE. The success
 * toast sets finishAffinity on dismiss, so the change applies once the app is reopened.
 */
package com.sydetia.idvpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.security.Crypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenAboutViewModel : BaseViewModel() {

    /**
     * Makes initialize read prefs only on its first call, even if the screen calls it again.
     */
    private var initialize = false
    var hashed by mutableStateOf("")
        private set
    var orderid by mutableStateOf("")
        internal set
    var orderexp by mutableStateOf("")
        internal set

    fun initialize(context: Context, main: viewMain) {
        if (initialize) {
            return
        }
        initialize = true
        // The flag is already set here, so if a navigation is pending the fields stay empty and
        // later calls will not load them.
        if (navigateToScreen != null) {
            return
        }

        hashed = Utils.loadPrefs(context, "DATA-HASHED")
        orderid = Utils.loadPrefs(context, "DATA-ORDERID")
        // With no stored order id, orderexp keeps its empty value.
        if (orderid.isNotEmpty()) {
            orderexp = Utils.loadPrefs(context, "DATA-ORDEREXP")
        }
    }

    fun processRedeemCode(context: Context, inputRedeemCode: String, inputSecureNum: String, secureNum: String) {
        // An empty entry is rejected, so two empty strings never count as a match.
        if (inputSecureNum.isEmpty() || inputSecureNum != secureNum) {
            showDialogToast("Invalid data!")
            return
        }

        // revoke code -> magicnum = 5
        // redeem code -> magicnum = 4

        viewModelScope.launch {
            val params = Utils.getParams(context)
            // The redeem code fills both note and orderid, and magicnum 4 selects redeem.
            val content = "magicnum=4&$params&note=REDEEMCODE-$inputRedeemCode&orderid=$inputRedeemCode"
            val redeem = withContext(Dispatchers.Main) {
                Utils.requestUrlX(Crypto.encryptAes(content).replace("+", "CRYPTO"))
            }
            if (redeem.isNotEmpty() && redeem == "TRUE") {
                Utils.savePrefs(context, "DATA-ORDERID", inputRedeemCode)
                // Revoke clears both of these keys.
                Utils.savePrefs(context, "DATA-ZEROADS", "1")
                orderid = inputRedeemCode
                val msg = "Nice, $inputRedeemCode is a valid code. Please reopen the app to experience this feature."
                localDialogData = (LocalDialogData(
                    message = msg,
                    onDismiss = { finishAffinity = true },
                    type = LocalDialogType.TOAST
                ))
            } else {
                showDialogToast("Invalid data!")
            }
        }
    }

    fun processRevokeCode(context: Context, inputSecureNum: String, secureNum: String) {
        if (inputSecureNum.isEmpty() || inputSecureNum != secureNum) {
            showDialogToast("Invalid data!")
            return
        }

        // redeem code -> magicnum = 4
        // revoke code -> magicnum = 5

        viewModelScope.launch {
            val params = Utils.getParams(context)
            // Revokes the order id held in state, as set by initialize or a successful redeem, and
            // magicnum 5 selects revoke.
            val content = "magicnum=5&$params&note=REVOKECODE-$orderid&orderid=$orderid"
            val verify = withContext(Dispatchers.Main) {
                Utils.requestUrlX(Crypto.encryptAes(content).replace("+", "CRYPTO"))
            }
            if (verify.isNotEmpty() && verify == "TRUE") {
                orderid = ""
                orderexp = ""
                Utils.savePrefs(context, "DATA-ORDERID", "")
                Utils.savePrefs(context, "DATA-ZEROADS", "")
                localDialogData = (LocalDialogData(
                    message = "Revoke successful, please reopen the app.",
                    onDismiss = { finishAffinity = true },
                    type = LocalDialogType.TOAST
                ))
            } else {
                showDialogToast("Invalid data!")
            }
        }
    }
}
