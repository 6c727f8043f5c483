/*
 * Draws the dashboard and connects its controls to a ScreenDashboardViewModel. Effects turn model
 * state into actions: dialog data is forwarded to the root trigger, navigation requests go to the
 * NavController, an exit request calls finishAffinity, and the vpnAction flow drives the VPN
 * permission launcher. A broadcast receiver is registered for as long as the screen is shown. The
 * layout is a top bar with a menu, then a scrolling column with a map WebView, the selected
 * server, a connect button inside an animated ring, option switches and a share section.
 * Remembered states hold positions and effect flags, which the overlays drawn last read.
 */
package com.sydetia.idvpn

import android.app.Activity
import android.content.IntentFilter
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.idvpn.ui.ext.DropdownMenu
import com.sydetia.idvpn.ui.ext.DropdownMenuData
import com.sydetia.idvpn.ui.ext.EffectExplosion
import com.sydetia.idvpn.ui.ext.EffectParticle
import com.sydetia.idvpn.ui.ext.HSpacer
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogTrigger
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.idvpn.ui.ext.VSpacer
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor2
import com.sydetia.idvpn.ui.theme.negativeColor
import com.sydetia.idvpn.ui.theme.positiveColor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * viewMain is handed to initialize and to the broadcast receiver. All other state comes from the
 * screen's own model.
 */
@Composable
fun ScreenDashboard(navController: NavController, viewMain: viewMain) {
    // viewModel() returns the same instance across recompositions, so the state set by initialize
    // survives them.
    val model: ScreenDashboardViewModel = viewModel()
    val trigger = LocalDialogTrigger.current
    val context = LocalContext.current
    // Null when the context is not an Activity. In that case finishAffinity is skipped and
    // initDashboardAds receives null.
    val activity = context as? Activity
    // This scope is cancelled when the screen leaves composition, which also stops explosions and
    // receiver jobs started in it.
    val scope = rememberCoroutineScope()

    // Runs each time the screen enters composition: initialize starts the timer loop only once,
    // while the prefs (selected server, client fields) are read again after returning from the
    // history or custom screens, which save a new SELECT-SERVER and pop back here.
    LaunchedEffect(Unit) {
        model.initialize(context, viewMain)
        initDashboardAds(model, context, activity, scope)
    }

    // The view model's dialog is forwarded to the root host once, then cleared.
    LaunchedEffect(model.localDialogData) {
        // The effect is keyed on the data object. Each new dialog restarts it, and clearing the
        // data restarts it once more with null, which the let skips. The dialog is therefore
        // triggered once.
        model.localDialogData?.let {
            trigger(it)
            model.clearLocalDialogData()
        }
    }

    // Null and empty names are ignored. Clearing after navigating stops the same request from
    // firing again when the effect reruns with the same value.
    LaunchedEffect(model.navigateToScreen) {
        model.navigateToScreen
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                Utils.navigateToScreen(navController, it, true)
                model.clearNavigateToScreen()
            }
    }

    LaunchedEffect(model.finishAffinity) {
        // Runs whenever the flag changes, but acts only when it is true and an Activity is
        // available.
        if (model.finishAffinity) activity?.finishAffinity()
    }

    // The VPN permission screen; once the user allows it, the action that asked for it goes on.
    val vpnPrepare = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // pendingAction records which flow asked for the permission. A result other than
            // RESULT_OK does nothing, so a refused request leaves the action pending unperformed.
            when (model.pendingAction) {
                VpnPendingAction.MAIN -> model.showConnectDialog(context)
                VpnPendingAction.SHARE -> {
                    // Sets the switch state to on before sharing starts, so the Start sharing
                    // switch matches the result.
                    model.vpnFreedomShare = true
                    model.shareStart(context)
                }
                VpnPendingAction.NONE -> {}
            }
        }
    }
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen is composed, handing each vpnAction emission
        // to a collector that holds the permission launcher.
        model.vpnAction.collect(ScreenDashboardVpnCollector(vpnPrepare))
    }

    // STATUS/MESSAGE broadcasts from the VPN services reach the view model while the screen shows.
    DisposableEffect(Unit) {
        // A mutable box shared with the disposer, so a job stored in it can be reached when the
        // screen leaves.
        val job = Ref.ObjectRef<Job?>()
        val receiver = ScreenDashboardReceiver(job.element, scope, model, viewMain)
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_V2RAY_VPN_CONNECT), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The last expression is the effect's onDispose result. It is given the same job box,
        // context and receiver, so it can undo the registration above.
        ScreenDashboardDisposer(job, context, receiver)
    }

    // The option rules: non-GP types and IPv4-only servers clear the options they cannot use, and
    // an IPv6 server under V2Ray forces IPv4-only on.
    LaunchedEffect(model.selectType, model.selectDualstack, model.vpnV2RayEx, model.vpnCloudflare, model.vpnIpv4Only, model.vpnIpv6Only, model.vpnRemoteDns) {
        // Any change to one of the seven keys reruns all three rules in this order, so the type
        // reset is applied before the dual-stack rules.
        ScreenDashboardTypeReset(model).run()
        dualstackIpv4Reset(model)
        dualstackIpv6Ipv4Only(model)
    }

    // Back is sent to the model's exit request instead of popping the navigation stack.
    BackHandler { model.requestExitApplication(context) }

    val progressAnimation = remember { Animatable(0f) }
    val progressColor = remember { Animatable(0f) }
    val progressRotation = remember { Animatable(0f) }
    // A change of connectionStatus cancels the running animation and starts the animator again
    // from the current value.
    LaunchedEffect(model.connectionStatus) { ScreenDashboardProgressAnimator(model, progressAnimation).run() }
    // The color and rotation animators start once and run for as long as the screen is composed.
    LaunchedEffect(Unit) { ScreenDashboardColorAnimator(progressColor).run() }
    LaunchedEffect(Unit) { ScreenDashboardRotationAnimator(progressRotation).run() }

    val isExploding = remember { mutableStateOf(false) }
    val isFlashing = remember { mutableStateOf(false) }
    val isConnecting = remember { mutableStateOf(false) }
    val buttonCenter = remember { mutableStateOf(Offset.Zero) }
    val columnBounds = remember { mutableStateOf(Rect.Zero) }
    // Only CONNECTING starts the flash. A later status change cancels this coroutine, because the
    // key has changed.
    LaunchedEffect(model.connectionStatus) {
        if (model.connectionStatus == ConnectionStatus.CONNECTING) runConnectingFlash(isFlashing, isConnecting)
    }

    val errorState = remember { mutableStateOf(false) }
    // Computed again on every recomposition. A different value restarts the error reset below and
    // lets the WebView load the new address.
    val mapsUrl = model.getMapsUrl()
    // A new address (another server, or share mode) may try again after an error.
    LaunchedEffect(mapsUrl) { clearErrorState(errorState) }
    // mapsRendered is set by mapsRenderedDelay after mapsLoaded becomes true, and the map stays
    // invisible until both are true.
    LaunchedEffect(model.mapsLoaded) { if (model.mapsLoaded) mapsRenderedDelay(model) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn first so that it sits beneath everything else, with a 75 percent black layer over
        // it to dim it.
        ScreenDashboardContent.background(model.bgConfig)
        Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.75f)))

        Column(modifier = Modifier.fillMaxSize()) {
            // The background comes before the inset padding, so the bar color also fills the
            // status bar area. The 48 dp height applies below that inset.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor1)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 16.dp)
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "Dashboard", color = foregroundColor1)
                Spacer(modifier = Modifier.weight(1f))
                // The Box anchors the DropdownMenu to the menu icon, which sets showMenu to true.
                Box(contentAlignment = Alignment.TopStart) {
                    Icon(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable { model.showMenu = true },
                        painter = painterResource(id = R.drawable.ic_more_vert_24dp),
                        contentDescription = "Menu",
                        tint = foregroundColor1
                    )
                    DropdownMenu(
                        expanded = model.showMenu,
                        items = listOf(
                            DropdownMenuData(icon = R.drawable.ic_network_ping_24dp, onClick = { Utils.navigateToScreen(navController, "servers", true) }, text = "Servers"),
                            DropdownMenuData(icon = R.drawable.ic_123_24dp, onClick = { navController.navigate("history") }, text = "History"),
                            DropdownMenuData(icon = R.drawable.ic_add_24dp, onClick = { navController.navigate("custom") }, text = "Custom"),
                            DropdownMenuData(icon = R.drawable.ic_android_24dp, onClick = { navController.navigate("appfilter") }, text = "App filter"),
                            DropdownMenuData(icon = R.drawable.ic_genetics_24dp, onClick = { navController.navigate("about") }, text = "About"),
                            DropdownMenuData(icon = R.drawable.ic_cancel_24dp, onClick = { model.requestRemoveAds(context) }, text = "Remove ads"),
                            DropdownMenuData(icon = R.drawable.ic_arrow_back_ios_new_24dp, onClick = { model.requestExitApplication(context) }, text = "Exit")
                        ),
                        onDismissRequest = { model.showMenu = false }
                    )
                }
            }

            // onGloballyPositioned comes before verticalScroll, so columnBounds holds the visible
            // area rather than the full scrolled content. EffectParticle uses it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { columnBounds.value = it.boundsInRoot() }
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (mapsUrl.isNotEmpty()) {
                    // An alpha of 0 keeps the WebView laid out and loading while it is hidden, so
                    // it appears only once the page has loaded and the render delay has passed.
                    AndroidView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .alpha(if (model.mapsLoaded && model.mapsRendered) 1f else 0f),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                // Zero as an ARGB color is fully transparent, so the rounded card
                                // shows through until the page draws.
                                setBackgroundColor(0)
                                webViewClient = MapsWebViewClient(model, errorState)
                                // The model keeps a reference to the view that the factory
                                // creates.
                                model.webViewMaps = this
                            }
                        },
                        update = { web ->
                            if (!errorState.value && model.mapsLoadedUrl != mapsUrl) {
                                model.mapsLoadedUrl = mapsUrl
                                model.mapsLoaded = false
                                web.loadUrl(mapsUrl)
                            }
                        }
                    )
                    VSpacer()
                }

                // The selected server; tapping it opens the same dialog as the connect button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { model.showConnectDialog(context) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty hostname means no server is selected, so the flag image and details
                    // are replaced by a placeholder text.
                    if (model.selectHostname.isNotEmpty()) {
                        Image(
                            painter = painterResource(Utils.getFlag(context, model.selectCc)),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .width(72.dp)
                                .height(48.dp)
                        )
                        HSpacer(8.dp)
                        Column(modifier = Modifier.weight(1f)) {
                            Text(model.selectHostname, color = foregroundColor1, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${model.selectLocation} · ${model.selectType} · ${model.selectEndpoint}", color = foregroundColor2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    } else {
                        Text("No server selected", color = foregroundColor2)
                    }
                }
                VSpacer(8.dp)
                Text(
                    "Latency: " + model.latencyText.ifEmpty { "-" } + " " + model.latencyChecking,
                    color = Utils.getPingColor(model.latencyNumber),
                    fontSize = 12.sp
                )
                if (model.clientIp.isNotEmpty()) {
                    Text("Your IP: ${model.clientIp} (${model.clientCc}) ${model.clientAsn} ${model.clientAso}", color = foregroundColor2, fontSize = 12.sp)
                }
                VSpacer()

                // Connect / disconnect, with the progress ring, the connecting spinner and the burst.
                Box(
                    modifier = Modifier
                        .size(176.dp)
                        .onGloballyPositioned { buttonCenter.value = it.boundsInRoot().center },
                    contentAlignment = Alignment.Center
                ) {
                    // The ring is rotated through the graphics layer. Hue is clamped to 0..360
                    // because Color.hsv rejects hues outside that range. The sweep is 360 times
                    // progress, so 0.25 draws a quarter ring of 90 degrees.
                    Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { rotationZ = progressRotation.value }) {
                        drawArc(
                            color = Color.hsv(progressColor.value.coerceIn(0f, 360f), 0.8f, 0.95f),
                            startAngle = 0f,
                            sweepAngle = 360f * progressAnimation.value,
                            useCenter = false,
                            style = Stroke(width = 8.dp.toPx())
                        )
                    }
                    // The burst animation is launched in the screen scope, then the same dialog
                    // opens for both connect and disconnect. buttonControl can disable both.
                    Button(
                        onClick = {
                            scope.launch { runExplosion(isExploding) }
                            model.showConnectDialog(context)
                        },
                        enabled = model.buttonControl,
                        shape = CircleShape,
                        modifier = Modifier.size(144.dp)
                    ) {
                        Text(
                            when (model.connectionStatus) {
                                ConnectionStatus.STOP -> "Connect"
                                ConnectionStatus.CONNECTING -> "Connecting..."
                                ConnectionStatus.SUCCESS -> "Disconnect"
                            }
                        )
                    }
                    // Placed last in the Box, so the connecting indicator draws over the button.
                    DashboardConnecting(isConnecting.value)
                }
                VSpacer(8.dp)
                Text(
                    "Status: " + when (model.connectionStatus) {
                        ConnectionStatus.STOP -> "Disconnected"
                        ConnectionStatus.CONNECTING -> "Connecting"
                        ConnectionStatus.SUCCESS -> "Connected"
                    },
                    color = if (model.connectionStatus == ConnectionStatus.SUCCESS) positiveColor else negativeColor
                )
                if (model.connectionStatus != ConnectionStatus.STOP) {
                    Text(
                        "Time left: " + if (model.vpnTime == -1L) "Unlimited"
                        else "%02d:%02d:%02d".format(model.vpnTime / 3600, model.vpnTime % 3600 / 60, model.vpnTime % 60),
                        color = foregroundColor1
                    )
                }
                if (model.vpnMessage.isNotEmpty()) Text(model.vpnMessage, color = foregroundColor2, fontSize = 12.sp)
                if (model.vpnBoostSpeed) Text("300% VPN speed: on", color = positiveColor, fontSize = 12.sp)
                VSpacer()

                // Options, read by requestStartVpn when connecting.
                DashboardSwitch("V2Ray", model.vpnV2RayEx) { model.vpnV2RayEx = it }
                DashboardSwitch("Cloudflare", model.vpnCloudflare) { model.vpnCloudflare = it }
                DashboardSwitch("IPv4 only", model.vpnIpv4Only) { model.vpnIpv4Only = it }
                DashboardSwitch("IPv6 only", model.vpnIpv6Only) { model.vpnIpv6Only = it }
                DashboardSwitch("Remote DNS", model.vpnRemoteDns) { model.vpnRemoteDns = it }
                DashboardSwitch("DNS resolver", model.vpnDnsResolver) { model.vpnDnsResolver = it }
                DashboardSwitch("Custom MTU", model.vpnCustomMtu) { model.vpnCustomMtu = it }
                DashboardSwitch("MS-SSTP", model.vpnSstp) { model.vpnSstp = it }
                DashboardSwitch("Bypass LAN", model.vpnBypassLan) { model.vpnBypassLan = it }
                DashboardSwitch("Bypass private", model.vpnBypassPri) { model.vpnBypassPri = it }
                DashboardSwitch("App filter", model.vpnAppFilter) { model.vpnAppFilter = it }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("OpenVPN port: ${model.selectPort}", color = foregroundColor1, modifier = Modifier.weight(1f))
                    // Opens a CONFIRM dialog whose dropdown is preselected with the current port.
                    // Save passes the chosen entry to savePortOpenVPN. Cancel has an empty
                    // handler, because the root host already closes the dialog.
                    TextButton(onClick = {
                        trigger(
                            LocalDialogData(
                                title = "OpenVPN port",
                                message = "Choose the protocol and port for OpenVPN:",
                                dropdownItems = listOf("UDP:443", "TCP:443", "UDP:1194", "TCP:1194"),
                                dropdownSelected = model.selectPort,
                                positiveText = "Save",
                                negativeText = "Cancel",
                                onPositiveClick = { model.savePortOpenVPN(context, it) },
                                onNegativeClick = {},
                                type = LocalDialogType.CONFIRM
                            )
                        )
                    }) { Text("Change", color = positiveColor) }
                }
                VSpacer()

                // Share mode: this device serves the enabled protocols through V2Ray.
                DashboardSwitch("Share mode", model.vpnFreedom) { model.vpnFreedom = it }
                // The protocol rows and the Public and Start sharing switches exist only while
                // share mode is on.
                if (model.vpnFreedom) {
                    // The row toggles the protocol, while its Edit button opens that protocol's
                    // editor through shareEdit.
                    DashboardShare("HTTP", model.shareHttp, { model.shareHttp = it }) { model.shareEdit(context, "HTTP") }
                    DashboardShare("SOCKS5", model.shareSocks5, { model.shareSocks5 = it }) { model.shareEdit(context, "SOCKS5") }
                    DashboardShare("Shadowsocks", model.shareShadowsocks, { model.shareShadowsocks = it }) { model.shareEdit(context, "Shadowsocks") }
                    DashboardShare("XTLS", model.shareXtls, { model.shareXtls = it }) { model.shareEdit(context, "XTLS") }
                    DashboardSwitch("Public", model.vpnFreedomPublic) { model.vpnFreedomPublic = it }
                    // Turning the switch on starts sharing, and turning it off stops the VPN.
                    DashboardSwitch("Start sharing", model.vpnFreedomShare) {
                        model.vpnFreedomShare = it
                        if (it) model.shareStart(context) else model.requestStopVpn(context)
                    }
                }
            }
        }

        // The overlays are drawn after the Column, so they sit on top of it. While isFlashing is
        // true, a 30 percent white layer covers the whole screen.
        EffectExplosion(buttonCenter = buttonCenter.value, isExploding = isExploding.value)
        EffectParticle(buttonCenter = buttonCenter.value, columnBounds = columnBounds.value, isConnecting = isConnecting.value)
        if (isFlashing.value) {
            Box(modifier = Modifier.matchParentSize().background(Color.White.copy(alpha = 0.3f)))
        }
    }
}

@Composable
private fun DashboardConnecting(visible: Boolean) {
    // Fades the shared connecting indicator in and out as the visible flag changes.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
        content = ScreenDashboardContent.connectingIndicator
    )
}

@Composable
private fun DashboardSwitch(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row handles the toggle, and the Switch gets a null onCheckedChange, so it only
    // shows the state and a tap anywhere on the row changes it.
    Row(modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = foregroundColor1, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun DashboardShare(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, onEdit: () -> Unit) {
    // Follows the same row pattern as DashboardSwitch, with an Edit button that handles its own
    // click and does not toggle the row.
    Row(modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(text, color = foregroundColor1, modifier = Modifier.weight(1f))
        TextButton(onClick = onEdit) { Text("Edit $text", color = positiveColor) }
        Switch(checked = checked, onCheckedChange = null)
    }
}
