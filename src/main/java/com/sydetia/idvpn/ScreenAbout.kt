/*
 * Draws an about screen: a darkened background image with the app icon, title and version, four
 * buttons, and a footer showing values held by ScreenAboutViewModel. The screen and the model talk
 * through observed state. When the model sets localDialogData, the screen passes it to the shared
 * dialog trigger and then clears it. When the model sets finishAffinity, the screen closes the
 * activity stack. The Console button opens a selection dialog whose items start chains of
 * LocalDialogData, where each positive callback triggers the next dialog. Redeem and revoke each
 * end in a secure-number step that hands the expected and typed numbers to the model.
 */
package com.sydetia.idvpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.idvpn.ui.ext.FullWidthButton
import com.sydetia.idvpn.ui.ext.DialogSelectData
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.idvpn.ui.ext.VSpacer
import com.sydetia.idvpn.ui.ext.LocalDialogTrigger
import com.sydetia.idvpn.ui.theme.negativeColor
import com.sydetia.idvpn.ui.theme.positiveColor

@Composable
fun ScreenAbout(navController: NavController,viewMain: viewMain) {
    // viewModel() returns the same instance across recompositions for the nearest
    // ViewModelStoreOwner, so fields such as orderid and hashed persist while the screen redraws.
    val model: ScreenAboutViewModel = viewModel()
    // trigger takes a LocalDialogData and shows it. Every dialog on this screen, including those
    // the model requests, goes through it.
    val trigger = LocalDialogTrigger.current
    val context = LocalContext.current
    // The as? cast yields null instead of throwing when the context is not an Activity, so the
    // effects below must use activity?. to reach it.
    val activity = context as? Activity

    // This is keyed on Unit, so it runs once each time this screen enters composition. When the
    // context is not an Activity, activity is null and initialize is skipped entirely.
    LaunchedEffect(Unit) {
        activity?.let { model.initialize(it,viewMain) }
    }

    // The effect restarts whenever the model publishes a different dialog. Clearing it afterwards
    // resets the key to null, so a later dialog equal to the previous one still changes the key
    // and is shown. Without the clear, an equal value would not restart the effect.
    LaunchedEffect(model.localDialogData) {
        model.localDialogData?.let {
            trigger(it)
            model.clearLocalDialogData()
        }
    }

    // The effect also runs on the first composition and whenever the flag flips, but only a true
    // value acts. finishAffinity closes this activity and the ones below it with the same
    // affinity. With a null activity, nothing happens.
    LaunchedEffect(model.finishAffinity) {
        if (model.finishAffinity) {
            activity?.finishAffinity()
        }
    }

    // This overrides the default back behaviour while the screen is composed, so back always
    // returns to the previous navigation destination.
    BackHandler {
        navController.popBackStack()
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // ContentScale.Crop fills the whole box while keeping the image's aspect ratio, trimming
        // whichever sides overflow.
        Image(
            painter = painterResource(id = R.drawable.app_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // matchParentSize sizes this overlay to the Box after the other children are measured
        // without enlarging the Box. At 0.95 alpha it leaves only a faint trace of the background
        // behind the text.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.95f))
        )
        // Vertical centering places the icon, title and buttons in the middle of the screen. The
        // footer column further down is aligned separately to the bottom.
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.app_icon),
                contentDescription = null,
                modifier = Modifier
                    .size(128.dp),
            )
            VSpacer(32.dp)
            Text("INDONESIA", color = positiveColor, fontSize = 36.sp, textDecoration = TextDecoration.Underline)
            Text("VPN PROXY EXTREME", color = positiveColor, fontSize = 24.sp)
            // The version comes from a string resource, so changing it means editing resources
            // rather than this code.
            Text("Current version: "+stringResource(id = R.string.version)+" Stable", color = negativeColor, fontSize = 12.sp)
            // IntrinsicSize.Max makes this column as wide as its widest child's maximum intrinsic
            // width instead of the whole screen width.
            Column(modifier = Modifier.padding(16.dp).width(IntrinsicSize.Max), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                FullWidthButton({
                    // The store link is built from the running package name, so it follows
                    // whichever application id is installed.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName))
                    context.startActivity(intent)
                },
                    "Google Play Store")
                VSpacer(8.dp)
                FullWidthButton({
                    Utils.launchCTI(context,"https://vendor.example/repository/zlegal.php")
                },
                    "Terms and Policies")
                VSpacer(8.dp)
                FullWidthButton({
                    Utils.launchCTI(context,"https://vendor.example/repository/oss_licenses.html")
                },
                    "Third Party Licenses")
                VSpacer(8.dp)
                FullWidthButton({
                    // Each option's value string ("1" to "5") must match one of the checks in
                    // onItemClick below. A value with no matching check does nothing.
                    trigger(
                        LocalDialogData(
                            type = LocalDialogType.SELECT,
                            title = "Choose an action:",
                            isForceDialog = false,
                            items = listOf(
                                DialogSelectData("→ Redeem code (GPA...)", "1"),
                                DialogSelectData("→ Revoke code", "2"),
                                DialogSelectData("→ Show notifications", "3"),
                                DialogSelectData("→ Reset GPDR consent", "4"),
                                DialogSelectData("→ Set Private DNS", "5"),
                            ),
                            negativeText = "Close",
                            onNegativeClick = {},
                            onItemClick = { select ->
                                if (select.value == "1") {
                                    // Redeem is refused while an order id is held.
                                    // return@LocalDialogData exits only the onItemClick lambda,
                                    // which also skips the remaining value checks, and the menu
                                    // dialog's own dismissal is left to the dialog code.
                                    if(model.orderid.isNotEmpty()){
                                        model.showDialogToast("You need to revoke the code first!")
                                        return@LocalDialogData
                                    }
                                    // This is step one of redeeming. The text typed here arrives
                                    // as inputRedeemCode in onPositiveClick and is captured by the
                                    // next dialog's callback.
                                    trigger(
                                        LocalDialogData(
                                            type = LocalDialogType.INPUT,
                                            title = "Redeem",
                                            input = "",
                                            isForceDialog = false,
                                            message = "Input Google Play order ID:<br>(GPA.XXXX-XXXX-XXXX-XXXXX)",
                                            negativeText = "Cancel",
                                            onNegativeClick = {},
                                            positiveText = "Next",
                                            onPositiveClick = { inputRedeemCode ->
                                                if (inputRedeemCode.isNotEmpty()) {
                                                    // A new secure number is made for each attempt and
                                                    // shown underlined in the message. The number and
                                                    // whatever the user types are both passed to
                                                    // processRedeemCode together with the code from step
                                                    // one.
                                                    val secure = Utils.generateSecureNum()
                                                    trigger(
                                                        LocalDialogData(
                                                            type = LocalDialogType.INPUT,
                                                            input = "",
                                                            isForceDialog = false,
                                                            message = "Code: <i>${inputRedeemCode}</i><br>Input secure num below: <u>${secure}</u>",
                                                            negativeText = "Cancel",
                                                            onNegativeClick = {},
                                                            positiveText = "Redeem now",
                                                            title ="Anti robot",
                                                            onPositiveClick = { inputSecureNum ->
                                                                model.processRedeemCode(context, inputRedeemCode, inputSecureNum, secure)
                                                            },
                                                        ))
                                                    } else {
                                                        // Only emptiness is checked here, so input made of
                                                        // spaces counts as not empty and goes on to the
                                                        // secure-number step.
                                                        trigger(
                                                            LocalDialogData(
                                                                type = LocalDialogType.TOAST,
                                                                message = "Invalid data!",
                                                            ))
                                                        }
                                            },
                                        )
                                    )
                                }
                                if (select.value == "2") {
                                    // Revoke needs a stored order id, which is the reverse of the
                                    // check on option 1. Without one, the user gets a toast and no
                                    // dialog opens.
                                    if(model.orderid.isEmpty()){
                                        model.showDialogToast("You don't have the code to revoke!")
                                        return@LocalDialogData
                                    }

                                    // The confirm dialog is titled with the current order id.
                                    // processRevokeCode receives no code, only the context and the
                                    // two secure numbers, so revoking acts on whatever the model
                                    // holds. The secure number is generated only when Next is
                                    // pressed.
                                    trigger(
                                        LocalDialogData(
                                            type = LocalDialogType.CONFIRM,
                                            isForceDialog = false,
                                            message = "The code can be reused at will, but to prevent abuse, each time it is revoked, its validity will be reduced by 1 day. Please carefully record the code before revoking it. If you encounter any problems, please do not hesitate to contact us.",
                                            negativeText = "Cancel",
                                            onNegativeClick = {},
                                            positiveText = "Next",
                                            title = (model.orderid),
                                            onPositiveClick = {
                                                val secure = Utils.generateSecureNum()
                                                trigger(
                                                    LocalDialogData(
                                                        type = LocalDialogType.INPUT,
                                                        input = "",
                                                        isForceDialog = false,
                                                        message = "Code: <i>${model.orderid}</i><br>Input secure num below: <u>${secure}</u>",
                                                        negativeText = "Cancel",
                                                        onNegativeClick = {},
                                                        positiveText = "Revoke now",
                                                        title ="Anti robot",
                                                        onPositiveClick = { inputSecureNum ->
                                                            model.processRevokeCode(context, inputSecureNum, secure)
                                                        },
                                                    ))
                                            },
                                        ))

                                }
                                if (select.value == "3") {
                                    // Option 3 opens the system notification settings for this
                                    // app. The notification-settings action with EXTRA_APP_PACKAGE
                                    // is used from API 26 (O) onward. Older versions get the app
                                    // details page addressed by a package: URI.
                                    try {
                                        val intent = Intent()
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                        } else {
                                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                            intent.data = Uri.fromParts("package", context.packageName, null)
                                        }
                                        // This flag allows the start to work even when context is
                                        // not an Activity, since that case is only handled by the
                                        // null-safe activity above.
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        context.startActivity(intent)
                                    } catch (_: Exception) {
                                        // If the first start throws, for example because no
                                        // activity handles the action, the app details page is
                                        // tried instead. A failure there is swallowed, so the menu
                                        // item then does nothing visible.
                                        try {
                                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            intent.data = Uri.fromParts("package", context.packageName, null)
                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                            context.startActivity(intent)
                                        } catch (_: Exception) {
                                        }
                                    }
                                }
                                if (select.value == "4") {
                                    // The consent dialog is delegated entirely to the model, which
                                    // receives the composable's context rather than the nullable
                                    // activity.
                                    model.showDialogConsent(context)
                                }
                                if (select.value == "5") {
                                    // Option 5 changes no setting. It only shows a confirm dialog
                                    // with explanatory text, and it sets no positive text or
                                    // callback.
                                    trigger(
                                        LocalDialogData(
                                            type = LocalDialogType.CONFIRM,
                                            isForceDialog = false,
                                            message = "Your connections to our API servers are secured using DoH (DNS over HTTPS); however, when you connect to a VPN server (via legacy protocols), it will use your local DNS (if the endpoint uses a domain name instead of an IPv6/IPv4 address). You should enable Private DNS (find it in settings, input 'dns.google' or any DNS over TLS server working) on your device to secure your DNS queries and prevent connection from being blocked via nulled DNS!<br><br>The good news is that starting with Android 17+, Google plans to integrate ECH (Encrypted Client Hello) into the kernel, so you won't have to worry about being blocked through domain name access anymore.",
                                            negativeText = "Understood",
                                            onNegativeClick = {},
                                            title = "Private DNS"
                                        )
                                    )
                                }
                            },
                        ))},
                    "Console")
            }
        }
        // The footer is aligned to the bottom centre of the outer Box, independently of the
        // centred column, so it can overlap it on short screens.
        Column(modifier = Modifier.padding(bottom = 8.dp).align(Alignment.BottomCenter), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Copyright © 2008~2026 Example Labs. All rights reserved.", color = positiveColor, fontSize = 8.sp, textAlign = TextAlign.Center)
            // Each of hashed, orderid and orderexp gets its own line only when non-empty, so an
            // empty string hides that line instead of leaving a blank row.
            if(model.hashed.isNotEmpty())
                Text(model.hashed, color = positiveColor, fontSize = 8.sp, textAlign = TextAlign.Center)
            if(model.orderid.isNotEmpty())
                Text(model.orderid, color = positiveColor, fontSize = 8.sp, textAlign = TextAlign.Center)
            if(model.orderexp.isNotEmpty())
                Text(model.orderexp, color = positiveColor, fontSize = 8.sp, textAlign = TextAlign.Center)
        }
    }
}
