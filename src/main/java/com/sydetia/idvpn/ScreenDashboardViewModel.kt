/*
 * Drives the VPN dashboard: it holds the Compose state for the chosen server, the connection
 * options, latency and the session countdown, and it starts or stops the tunnel through Utils
 * using the protocol picked by the option flags. initialize must run first, because it starts the
 * once-per-second loop that counts down vpnTime and pings the selected endpoint, and because
 * loadPrefs does nothing until it has run. When VPN permission is missing, pendingAction records
 * which flow (MAIN or SHARE) was interrupted, and a VpnPrepare action is sent through vpnAction
 * for the collector to act on. The file also sells one-time codes through Play Billing and builds
 * local share inbounds (HTTP, SOCKS5, Shadowsocks, XTLS) as JSON from values kept in prefs.
 */
package com.sydetia.idvpn

import android.app.Activity
import android.content.Context
import android.net.VpnService
import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.sydetia.idvpn.ui.ext.DialogSelectData
import com.sydetia.idvpn.ui.ext.ListServersData
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.security.Crypto
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Dialogs are requested by assigning localDialogData, and navigation by assigning
 * navigateToScreen; each public request method ends by setting one of them or by starting or
 * stopping the tunnel.
 */
class ScreenDashboardViewModel : BaseViewModel() {
    /**
     * Set once by initialize and never cleared, so the timer loop is launched at most once per
     * ViewModel; loadPrefs returns early while it is false.
     */
    private var initialize = false
    /**
     * Created on the first setupBillingClient call and reused by later calls; onCleared ends the
     * connection and drops the reference.
     */
    internal var billingClient: BillingClient? = null
    /**
     * Deadline in SystemClock.elapsedRealtime milliseconds; it is monotonic since boot, so changes
     * to the wall clock do not move it.
     */
    private var vpnExpire: Long = 0
    var webViewMaps: WebView? = null
    /**
     * -1 marks "no previous traffic sample"; initialize resets both counters to it.
     */
    private var lastRx = -1L
    private var lastTx = -1L

    /**
     * A default Channel has no buffer, so send suspends until the vpnAction collector takes the
     * element; receiveAsFlow gives each element to only one collector.
     */
    private val _vpnAction = Channel<VpnAction>()
    val vpnAction = _vpnAction.receiveAsFlow()

    var connectionStatus by mutableStateOf(ConnectionStatus.STOP)
    /**
     * Set to MAIN or SHARE just before checkRequirements; it stays set only when permission is
     * missing, so the collector of vpnAction can tell which flow to resume, and it is reset to
     * NONE when permission is already granted.
     */
    var pendingAction by mutableStateOf(VpnPendingAction.NONE)

    /**
     * preConnectionStatus is not written or read by any method in this file.
     */
    var preConnectionStatus by mutableStateOf(ConnectionStatus.STOP)
    var mapsLoaded by mutableStateOf(false)
    var mapsRendered by mutableStateOf(false)
    var mapsLoadedUrl by mutableStateOf("")
    var showMenu by mutableStateOf(false)
    /**
     * Cleared for 5 seconds after each start, stop or share request, and then set back to true by
     * a delayed coroutine.
     */
    var buttonControl by mutableStateOf(true)
    var vpnV2RayEx by mutableStateOf(true)
    var vpnMessage by mutableStateOf("")
    
    var vpnBypassPri by mutableStateOf(false)
    var vpnFreedomShare by mutableStateOf(false)
    var vpnFreedom by mutableStateOf(false)
    var vpnFreedomPublic by mutableStateOf(false)
    /**
     * "__" is the value shown before loadPrefs copies the stored country code.
     */
    var clientCc by mutableStateOf("__")
    
    var clientIp by mutableStateOf("")
    var clientAso by mutableStateOf("")
    var clientAsn by mutableStateOf("")
    var orderId by mutableStateOf("")

    var shareXtls by mutableStateOf(false)
    var shareSocks5 by mutableStateOf(false)
    var shareHttp by mutableStateOf(false)
    var shareShadowsocks by mutableStateOf(false)

    // Timer vpn auto off
    var vpnTime by mutableStateOf(0L)

    // Traffic history
    val rxHistory = mutableStateListOf<Long>()
    val txHistory = mutableStateListOf<Long>()

    /**
     * Starts with the placeholder "999"; the ping step keeps at most five entries, so the
     * placeholder drops out after five pings.
     */
    var latencyHistory by mutableStateOf(listOf("999"))
    var latencyText by mutableStateOf("")
    var latencyNumber by mutableStateOf("")
    /**
     * "..." while a ping is running and empty otherwise.
     */
    var latencyChecking by mutableStateOf("")

    var vpnCustomMtu by mutableStateOf(false)
    var vpnBoostSpeed by mutableStateOf(false)
    var vpnSstp by mutableStateOf(false)
    var vpnRemoteDns by mutableStateOf(false)
    var vpnDnsResolver by mutableStateOf(false)
    var vpnIpv4Only by mutableStateOf(false)
    var vpnIpv6Only by mutableStateOf(false)
    var vpnCloudflare by mutableStateOf(false)
    var vpnBypassLan by mutableStateOf(false)
    var vpnAppFilter by mutableStateOf(false)
    var selectCc by mutableStateOf("")
    var selectDescription by mutableStateOf("")
    var selectDualstack by mutableStateOf("")
    var selectEndpoint by mutableStateOf("")
    var selectExtra by mutableStateOf("")
    var selectHostname by mutableStateOf("")
    var selectId by mutableStateOf("")
    var selectIpv4 by mutableStateOf("")
    var selectIpv6 by mutableStateOf("")
    var selectLatency by mutableStateOf("")
    var selectLocation by mutableStateOf("")
    var selectPort by mutableStateOf("")
    var selectScore by mutableStateOf("")
    var selectSpeed by mutableStateOf("")
    var selectTcp by mutableStateOf("")
    var selectTport by mutableStateOf("")
    /**
     * Defaults to "GP"; requestStartVpn uses the type to pick the session length (GP 3600 s, SE
     * 5400 s) and the way the port is chosen.
     */
    var selectType by mutableStateOf("GP")
    var selectUdp by mutableStateOf("")
    var selectUport by mutableStateOf("")

    /**
     * VpnService.prepare returns an Intent when the user still has to grant VPN consent, and null
     * once it is granted. In the first case the Intent is sent through vpnAction and false is
     * returned, so the caller stops and must be run again after consent.
     */
    private fun checkRequirements(context: Context): Boolean {
        val vpnPrepare = VpnService.prepare(context)
        return if (vpnPrepare != null) {
            viewModelScope.launch {
                _vpnAction.send(VpnAction.VpnPrepare(vpnPrepare))
            }
            false
        }
        else true
    }

    /**
     * Extends the session by input seconds. If the deadline has already passed, the time counts
     * from now; otherwise it is added to the old deadline. For example, with now=10000 ms and 60 s
     * left (vpnExpire=70000), addTime(900) gives vpnExpire=970000 and vpnTime=960.
     */
    fun addTime(input: Long) {
        val nowTime = SystemClock.elapsedRealtime()

        vpnExpire = if (vpnExpire < nowTime) {
            nowTime + (input * 1000)
        } else {
            vpnExpire + (input * 1000)
        }

        // Integer division truncates, so 959999 ms shows as 959 s.
        vpnTime = (vpnExpire - nowTime) / 1000
    }

    fun changeConnectionStatus(input: ConnectionStatus) {
        connectionStatus = input
    }

    /**
     * vpnFreedom selects the base page without query parameters. Otherwise both a hostname and an
     * IPv4 address are needed, and the result is an empty string when either one is missing.
     */
    fun getMapsUrl(): String = when {
        vpnFreedom -> "https://vpnmaps.example/repository/zmapsandroid.php"
        selectHostname.isNotEmpty() && selectIpv4.isNotEmpty() -> "https://vpnmaps.example/repository/zmapsandroid.php?domain=$selectHostname&ipv4=$selectIpv4"
        else -> ""
    }

    /**
     * One-shot setup. It resets the traffic samples and starts the IO loop that runs until
     * viewModelScope is cancelled when the ViewModel is cleared.
     */
    fun initialize(context: Context, viewMain: viewMain) {
        if (initialize) return
        initialize = true

        // The flag is already true at this point, so returning here also means that a later call
        // will not start the loop.
        if (navigateToScreen != null) {
            return
        }

        // Derives the deadline from whatever vpnTime holds now, so a countdown set before
        // initialize carries over.
        vpnExpire = SystemClock.elapsedRealtime() + (vpnTime * 1000)

        var lastPingTime = SystemClock.elapsedRealtime()
        lastTx = -1
        lastRx = -1
        txHistory.clear()
        rxHistory.clear()

        // Every second: update the countdown; every 5 seconds: ping the selected server
        viewModelScope.launch(Dispatchers.IO) {
            // Compose state is written from the IO dispatcher in this loop; only initializeStop is
            // switched to Main.
            while (true) {
                delay(1000)
                val currentTime = SystemClock.elapsedRealtime()

                if (connectionStatus != ConnectionStatus.STOP) {
                    // -1 means an unlimited session (zero-ads or share), so no countdown runs for
                    // it.
                    if (vpnTime != -1L) {
                        val diff = vpnExpire - currentTime
                        if (diff > 0) {
                            // For example, 3599500 ms left shows as 3599 s.
                            vpnTime = diff / 1000
                        } else {
                            vpnTime = 0
                            withContext(Dispatchers.Main) { initializeStop(context) }
                        }
                    }
                } else {
                    // While stopped, a limited timer is shown as 0, but -1 is kept so the
                    // unlimited marker survives.
                    if (vpnTime != -1L) vpnTime = 0
                }

                // lastPingTime starts at the moment initialize runs, so the first ping happens about 5 s
                // later, and then at most once every 5 s.
                if (currentTime - lastPingTime >= 5000 && selectEndpoint.isNotEmpty()) {
                    lastPingTime = currentTime
                    latencyChecking = "..."

                    // The TCP port is used when selectTcp is "true", otherwise the UDP port; a
                    // non-numeric or empty port falls back to 443. For example, selectTcp "false"
                    // with selectUport "1194" pings 1194 over UDP.
                    val port = (if (selectTcp == "true") selectTport.toIntOrNull() else selectUport.toIntOrNull()) ?: 443
                    // Utils.ping runs inside this IO coroutine, so a slow ping delays the next
                    // countdown tick.
                    latencyNumber = Utils.ping(selectEndpoint, port, if (selectTcp == "true") "TCP" else "UDP")
                    latencyChecking = ""

                    // takeLast(4) plus the new value keeps five entries at most; ["999"] followed
                    // by "42" becomes ["999","42"].
                    latencyHistory = latencyHistory.takeLast(4) + latencyNumber
                    // Each value gets an "ms" suffix and the values are joined with spaces, for
                    // example "999ms 42ms".
                    latencyText = latencyHistory.joinToString(" ") { "${it}ms" }
                }
            }
        }
    }

    /**
     * Copies stored client details and the JSON in "SELECT-SERVER" into the select* fields; it
     * does nothing until initialize has run.
     */
    fun loadPrefs(context: Context) {
        if (!initialize) return

        clientAsn = Utils.loadPrefs(context,"DATA-CLIENTASN")
        clientAso = Utils.loadPrefs(context,"DATA-CLIENTASO")
        clientCc = Utils.loadPrefs(context,"DATA-CLIENTCC")
        clientIp = Utils.loadPrefs(context,"DATA-CLIENTIP")
        orderId = Utils.loadPrefs(context,"DATA-ORDERID")

        val serverJson = Utils.loadPrefs(context, "SELECT-SERVER")
        // Any parse failure is ignored, and a null result from Gson leaves the fields unchanged,
        // so the previous selection stays in place.
        try {
            val obj = Gson().fromJson(serverJson, ListServersData::class.java)
            if (obj != null) {
                selectCc = obj.cc
                selectDescription = obj.description
                selectDualstack = obj.dualstack
                selectEndpoint = obj.endpoint
                selectExtra = obj.extra
                selectHostname = obj.hostname
                selectId = obj.id
                selectIpv4 = obj.ipv4
                selectIpv6 = obj.ipv6
                selectLatency = obj.latency
                selectLocation = obj.location
                // The OpenVPN port is stored apart from the server, in "PROTO:PORT" form, by
                // savePortOpenVPN; a blank value becomes "UDP:443".
                selectPort = Utils.loadPrefs(context, "SELECT-PORT")
                if (selectPort.isBlank()) selectPort = "UDP:443"
                selectScore = obj.score
                selectSpeed = obj.speed
                // The tcp and udp values become the strings "true" or "false", which other methods
                // compare as text.
                selectTcp = obj.tcp.toString()
                selectTport = obj.tport
                selectType = obj.type
                selectUdp = obj.udp.toString()
                selectUport = obj.uport
            }
        } catch (e: Exception) {}
    }

    /**
     * The billing client's connection is ended here because the client is created per ViewModel
     * and would otherwise outlive it.
     */
    override fun onCleared() {
        super.onCleared()
        billingClient?.endConnection()
        billingClient = null
    }

    fun requestExitApplication(context: Context) {
        // On Agree, and only when the click passes a non-null value, the current Unix time in
        // seconds is saved as DATA-UNIXTIME before finishAffinity(1000) is called.
        localDialogData = LocalDialogData(
            title = "Confirm",
            message = "Do you want to exit application?",
            positiveText = "Agree",
            negativeText = "Cancel",
            onPositiveClick = { it?.let { Utils.savePrefs(context, "DATA-UNIXTIME", (System.currentTimeMillis() / 1000).toString())
                finishAffinity(1000)
            }
            },
            onNegativeClick = {},
            type = LocalDialogType.CONFIRM
        )
    }

    /**
     * A two-step flow: an explanation dialog, then, after an optional warning when a code is
     * already active, a product list whose selection starts billing.
     */
    fun requestRemoveAds(context: Context) {
        showMenu = false

        // Each item's value is the sku; the number of days is parsed from what remains after
        // removing "zeroads", so "zeroads90" gives 90, and text that is not a number gives 0.
        val showBuyDialog = {
            localDialogData = LocalDialogData(
                title = "Choose a product you want to purchase:",
                negativeText = "Close",
                items = listOf(
                    DialogSelectData("→ 1 code for 30 days", "zeroads30"),
                    DialogSelectData("→ 1 code for 90 days", "zeroads90"),
                    DialogSelectData("→ 1 code for 180 days", "zeroads180"),
                    DialogSelectData("→ 1 code for 365 days", "zeroads365")
                ),
                onItemClick = { pn -> setupBillingClient(context, pn.value, pn.value.replace("zeroads", "").toIntOrNull() ?: 0) },
                onNegativeClick = {},
                type = LocalDialogType.SELECT
            )
        }

        // With no stored orderId the positive button opens the product list directly; otherwise it
        // first shows the overwrite warning titled with that order id.
        localDialogData = LocalDialogData(
            title = "Remove ads",
            message = "When you buy remove ads package, ads will never be displayed and unlimited VPN connection time.<br>" +
                    "<br>" +
                    "The system will automatically apply a code for you upon successful payment. This code matches your Google Play order ID (GPA...). " +
                    "Only codes purchased through Google Play can be used in our apps. This is not a subscription package, " +
                    "so you can buy as many codes as you want. If you have already made a purchase, you can go to About → Console to redeem your order ID.",
            positiveText = "Buy one time code",
            negativeText = "Cancel",
            onPositiveClick = { if (orderId.isEmpty()) showBuyDialog() else localDialogData = LocalDialogData(
                    title = orderId,
                    message = "You currently have one code activated. If you purchase a new code, it will overwrite the old one. Therefore, please consider revoking it first " +
                            "(tap on top right Menu → About → Console to handle this).",
                    positiveText = "Continue buy code",
                    negativeText = "Cancel",
                    onPositiveClick = { showBuyDialog() },
                    onNegativeClick = {},
                    type = LocalDialogType.CONFIRM
                )
            },
            onNegativeClick = {},
            type = LocalDialogType.CONFIRM
        )
    }

    /**
     * Start sequence: lock the button, mark CONNECTING, set the session length, save history and
     * bypass flags, log, start the tunnel, and then offer an ad.
     */
    fun requestStartVpn(context: Context) {
        buttonControl = false
        // The delayed re-enable does not depend on whether the start succeeded.
        viewModelScope.launch { delay(5000); buttonControl = true }
        changeConnectionStatus(ConnectionStatus.CONNECTING)

        when {
            // Zero-ads gives an unlimited (-1) session, GP 3600 s and SE 5400 s; any other type
            // keeps the previous vpnTime.
            isZeroAds(context) -> vpnTime = -1L
            selectType == "GP" -> vpnTime = 3600
            selectType == "SE" -> vpnTime = 5400
        }

        // A deadline is set only for limited sessions, because -1 would otherwise produce a
        // deadline in the past.
        if (vpnTime != -1L) vpnExpire = SystemClock.elapsedRealtime() + (vpnTime * 1000)
        vpnFreedom = false

        // saveHistory reads the stored "SELECT-SERVER" JSON rather than the select* fields.
        saveHistory(context)

        // These three flags are written to prefs before any of the start calls below run.
        Utils.savePrefs(context,"DATA-BYPASSLAN", vpnBypassLan.toString())
        Utils.savePrefs(context,"DATA-BYPASSPRI", vpnBypassPri.toString())
        Utils.savePrefs(context,"DATA-APPFILTER", vpnAppFilter.toString())

        // Each log is launched in its own IO coroutine and is not awaited, so the tunnel start
        // does not wait for it.
        fun sendLog(proto: String) {
            viewModelScope.launch(Dispatchers.IO) { sendConnectLog(context, proto) }
        }

        // Precedence is V2RayEx first, then SSTP, then OpenVPN; only one of these branches runs.
        if (vpnV2RayEx) {
            // hops is "2" when vpnCloudflare is on and "1" otherwise; the same value goes into the
            // log text.
            val hops = if(vpnCloudflare) "2" else "1"
            sendLog("V2RayEx TCP:443 $hops")
            Utils.startV2RayVpn(
                context, selectHostname, selectEndpoint, selectCc, vpnCustomMtu, hops, vpnIpv4Only,
                vpnIpv6Only, selectDualstack, selectSpeed, vpnRemoteDns, vpnDnsResolver, vpnBoostSpeed, "", ""
            )
        } else if (vpnSstp) {
            // GP servers always use SSTP port 1194; other types use the server's TCP port.
            if (selectType == "GP") {
                sendLog("MS-SSTP TCP:1194")
                Utils.startSstpVpn(context, selectType, selectHostname, selectEndpoint, "1194", selectCc, vpnCustomMtu, vpnBoostSpeed)
            } else {
                sendLog("MS-SSTP TCP:$selectTport")
                Utils.startSstpVpn(context, selectType, selectHostname, selectEndpoint, selectTport, selectCc, vpnCustomMtu,vpnBoostSpeed)
            }
        } else {
            if (selectType == "GP") {
                // selectPort is split on ":" so "TCP:1194" gives proto "tcp" and port "1194",
                // while "UDP" alone gives "udp" with the default port "443".
                val proto = selectPort.split(":").getOrNull(0)?.lowercase() ?: "udp"
                val portNum = selectPort.split(":").getOrNull(1) ?: "443"
                sendLog("OpenVPN $selectPort")
                Utils.startOpenVpn(context, selectType, selectHostname, selectEndpoint, proto, portNum, selectCc, vpnCustomMtu, vpnBoostSpeed)
            } else {
                // For non-GP servers each enabled transport gets its own start call; when both
                // flags are "true", TCP is started first and UDP second.
                if (selectTcp == "true") {
                    sendLog("OpenVPN TCP:$selectTport")
                    Utils.startOpenVpn(context, selectType, selectHostname, selectEndpoint, "tcp", selectTport, selectCc, vpnCustomMtu, vpnBoostSpeed)
                }
                if (selectUdp == "true") {
                    sendLog("OpenVPN UDP:$selectUport")
                    Utils.startOpenVpn(context, selectType, selectHostname, selectEndpoint, "udp", selectUport, selectCc, vpnCustomMtu, vpnBoostSpeed)
                }
            }
        }

        // The rewarded interstitial takes priority, and its reward callback adds 900 s (15
        // minutes) through addTime; otherwise a plain interstitial is shown if one is loaded and
        // allowed.
        if (Ads.rewardedInter.value != null && Ads.showRewardedInter.value) {
            Utils.findActivity(context)?.let { Ads.showRewardedInter(it, {}, { addTime(900) }) }
        } else if ((Ads.interA.value != null || Ads.interIsA.value != null) && Ads.showInterA.value) {
            Utils.findActivity(context)?.let { Ads.showInterA(it, {}) }
        }
    }

    /**
     * Stopping sets vpnTime to 0, marks STOP before forcing the tunnel down, and sometimes asks
     * for a review.
     */
    fun requestStopVpn(context: Context) {
        buttonControl = false
        viewModelScope.launch { delay(5000); buttonControl = true }
        vpnTime = 0
        changeConnectionStatus(ConnectionStatus.STOP)

        Utils.forceStopVpn(context)

        // Values 1..10 out of 1..100 pass, so about 10% of stops request the in-app review flow.
        val randomReview = (1..100).random()
        if (randomReview <= 10) {
            try {
                val reviewManager = ReviewManagerFactory.create(context)
                val request = reviewManager.requestReviewFlow()
                // The review flow is launched only when the request task succeeds and an Activity
                // can be found; exceptions from creating the request are ignored.
                request.addOnCompleteListener { task: Task<ReviewInfo> ->
                    if (task.isSuccessful) {
                        Utils.findActivity(context)?.let { reviewManager.launchReviewFlow(it, task.result) }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Adds the currently stored server to the front of the "DATA-HISTORY" list, newest first; the
     * list has no size cap here.
     */
    fun saveHistory(context: Context) {
        val gson = Gson()
        val serverJson = Utils.loadPrefs(context, "SELECT-SERVER")
        // It returns without saving when no server is stored or the stored JSON does not parse.
        if (serverJson.isBlank()) return
        val serverData = try { gson.fromJson(serverJson, ListServersData::class.java) } catch (e: Exception) { null } ?: return

        val histJson = Utils.loadPrefs(context, "DATA-HISTORY", "[]")
        // A TypeToken keeps the generic element type, so Gson builds ScreenHistoryData objects
        // rather than maps.
        val type = object : com.google.gson.reflect.TypeToken<MutableList<ScreenHistoryData>>() {}.type
        // History that does not parse is treated as an empty list, so the save below replaces it
        // with only the new entry.
        val list = try { gson.fromJson<MutableList<ScreenHistoryData>>(histJson, type) ?: mutableListOf() } catch (e: Exception) { mutableListOf() }

        // Each entry gets the current time in milliseconds and a new UUID from Utils.generateUUID.
        list.add(0, ScreenHistoryData(serverData, System.currentTimeMillis(), Utils.generateUUID()))
        Utils.savePrefs(context, "DATA-HISTORY", gson.toJson(list))
    }

    /**
     * input is expected in "PROTO:PORT" form, because requestStartVpn splits it on ":".
     */
    fun savePortOpenVPN(context: Context, input: String) {
        selectPort = input
        Utils.savePrefs(context, "SELECT-PORT", selectPort)
    }

    /**
     * Works only when context is an Activity, otherwise it returns silently. It connects the
     * shared client; once the connection is ready, it hands already-owned purchases of this sku to
     * handlePurchased and launches the purchase flow for the sku.
     */
    fun setupBillingClient(context: Context, sku: String, days: Int) {
        val activity = context as? Activity ?: return

        // A local function, so it captures this call's sku and days along with the context.
        fun handlePurchase(purchase: Purchase) {
            val json = purchase.originalJson
            // handlePurchased gets the raw order JSON, token and order id, plus the sku and days
            // of this request.
            viewModelScope.launch { handlePurchased(context, "PURCHASED", json, sku, purchase.purchaseToken, purchase.orderId, days, purchase) }
        }

        // Only OK results with a non-null list are processed; cancelled or failed results are
        // dropped without a message.
        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    val json = purchase.originalJson
                    val token = purchase.purchaseToken
                    val orderID = purchase.orderId

                    // PURCHASED goes to handlePurchase; PENDING and UNSPECIFIED are reported to
                    // the server and to the user, and any other state is ignored.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase)
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING || purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        val (msg, type) = if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE)
                            "This transaction is currently unspecified!" to "UNSPECIFIED"
                        else
                            "This transaction is currently pending, so you won't receive the code immediately. Please check back after payment is complete (select the exact same product you originally purchased, and we will process it automatically)." to "PENDING"

                        // The report is a query string that combines Utils.getParams output with
                        // the raw order JSON, sku, token, order id, days and state, such as
                        // orderstate=PENDING.
                        val rawContent = "magicnum=2&${Utils.getParams(context)}&note=${"IAP-$type"}&orderjson=$json&ordersku=$sku&ordertoken=$token&orderid=$orderID&orderdays=$days&orderstate=$type"
                        // Each "+" in the encrypted text is replaced by the literal text "CRYPTO"
                        // before the text is passed to purchasesUpdated.
                        val encrypted = Crypto.encryptAes(rawContent).replace("+", "CRYPTO")

                        viewModelScope.launch { purchasesUpdated(encrypted) }

                        // Message and title are passed to showPurchaseDialog inside Ref.ObjectRef
                        // holders.
                        viewModelScope.launch { showPurchaseDialog(
                            this@ScreenDashboardViewModel,
                            Ref.ObjectRef<String>().apply { element = msg },
                            Ref.ObjectRef<String>().apply { element = if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) "Payment Unspecified" else "Payment Pending" }
                        ) }
                    }
                }
            }
        }

        // The client is built once; enabling pending one-time products lets the library deliver
        // PENDING purchases to the listener.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()
        }

        // startConnection runs on every call; onBillingServiceDisconnected does nothing, so a
        // dropped connection is not retried here.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // isReady is checked again because the setup result and the client's live
                    // state can differ.
                    billingClient?.let { localClient ->
                        if (localClient.isReady) {
                            val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()

                            // Purchases of this sku that are already owned are handed to
                            // handlePurchased again before the purchase flow launches.
                            localClient.queryPurchasesAsync(queryPurchasesParams) { result, purchases ->
                                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                    for (purchase in purchases) {
                                        if (purchase.products.contains(sku) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                            handlePurchase(purchase)
                                        }
                                    }
                                }
                            }

                            // A single INAPP product is queried, the one matching this sku.
                            val productList = listOf(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                            )
                            val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

                            localClient.queryProductDetailsAsync(params) { queryResult, productDetailsList ->
                                if (queryResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.productDetailsList.isNotEmpty()) {
                                    // Only the first returned product is used; an empty list or an
                                    // error launches nothing.
                                    val productDetails = productDetailsList.productDetailsList[0]

                                    val subPlanList = listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build()
                                    )

                                    val billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(subPlanList)
                                        .build()

                                    // The launch result is not checked; the purchase outcome
                                    // arrives later through purchasesUpdatedListener.
                                    billingClient?.launchBillingFlow(activity, billingFlowParams)
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Returns one inbound as a JSON object string, or "" for an unknown protocol. A port that is
     * not a number becomes 1080 for every protocol, and the Shadowsocks and XTLS branches save any
     * values they generate.
     */
    fun shareBuild(context: Context, protocol: String, port: String, user: String, pass: String, method:
    String, privKey: String, pubKey: String, uuid: String, shortIds: String, sni: String): String {
        val portNum = port.toIntOrNull() ?: 1080

        return when (protocol) {
            "SOCKS5" -> {
                // User and password are escaped with JSONObject.quote; password auth needs both to
                // be non-empty, otherwise the inbound uses noauth with UDP enabled.
                val auth = if (user.isNotEmpty() && pass.isNotEmpty()) "\"auth\":\"password\",\"users\":[{\"user\":${JSONObject.quote(user)},\"pass\":${JSONObject.quote(pass)}}]" else "\"auth\":\"noauth\",\"udp\":true"
                "{\"port\":$portNum,\"protocol\":\"socks\",\"settings\":{$auth}}"
            }
            "HTTP" -> {
                val accounts = if (user.isNotEmpty() && pass.isNotEmpty()) "\"users\":[{\"user\":${JSONObject.quote(user)},\"pass\":${JSONObject.quote(pass)}}]" else "\"allowTransparent\":false"
                "{\"port\":$portNum,\"protocol\":\"http\",\"settings\":{$accounts}}"
            }
            "Shadowsocks" -> {
                // An empty method becomes aes-256-gcm; an empty password is generated, with
                // methods starting "2022-" getting a key from generateShadowsocks2022Key and the
                // others a generateSecureNum value.
                val m = method.ifEmpty { "aes-256-gcm" }
                val finalPass = pass.ifEmpty {
                    if (m.startsWith("2022-")) Utils.generateShadowsocks2022Key(m)
                    else Utils.generateSecureNum()
                }

                // The saved method and password let shareEdit and processProtocol read back the
                // same values next time.
                Utils.savePrefs(context, "DATA-SHARE-$protocol-METHOD", m)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PASS", finalPass)

                "{\"port\":$portNum,\"protocol\":\"shadowsocks\",\"settings\":{\"method\":\"$m\",\"password\":${JSONObject.quote(finalPass)},\"network\":\"tcp,udp\"}}"
            }
            "XTLS" -> {
                // A key pair is generated on every call, but it is used only when the private or
                // public key is empty; then both keys are replaced, so they stay one pair.
                val keys = Utils.generateCurve25519()
                // An empty uuid, shortIds or sni is replaced by a generated or default value, and
                // each final value is saved below.
                val finalUuid = uuid.ifEmpty { Utils.generateUUID() }
                // For example, an empty private key with a non-empty public key still takes both
                // keys from the new pair.
                val (finalPriv, finalPub) = if (privKey.isEmpty() || pubKey.isEmpty()) keys else privKey to pubKey
                val finalShort = shortIds.ifEmpty { Utils.generateShortIds() }
                val finalSni = sni.ifEmpty { "www.microsoft.com" }

                // Both keys are saved even though only the private key is placed in the server
                // JSON below.
                Utils.savePrefs(context, "DATA-SHARE-$protocol-UUID", finalUuid)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY", finalPriv)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PUBLICKEY", finalPub)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-SHORTIDS", finalShort)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-SNI", finalSni)

                // The reality stream uses the final SNI both as dest (with port 443) and as the
                // only server name.
                val stream = "{\"network\":\"tcp\",\"security\":\"reality\",\"realitySettings\":{\"show\":false,\"dest\":\"$finalSni:443\",\"xver\":0,\"serverNames\":[\"$finalSni\"],\"privateKey\":\"$finalPriv\",\"shortIds\":[\"$finalShort\"]}}"
                "{\"port\":$portNum,\"protocol\":\"vless\",\"settings\":{\"clients\":[{\"id\":\"$finalUuid\",\"flow\":\"xtls-rprx-vision\"}],\"decryption\":\"none\"},\"streamSettings\":$stream}"
            }
            else -> ""
        }
    }

    /**
     * Returns the stored value when it is non-empty; otherwise it computes default() and saves the
     * result only when that result is non-empty, so the empty defaults of other protocols are
     * never written.
     */
    private fun loadOrGenerate(context: Context, key: String, default: () -> String): String {
        val existing = Utils.loadPrefs(context, key)
        if (existing.isNotEmpty()) return existing

        val v = default()
        if (v.isNotEmpty()) Utils.savePrefs(context, key, v)

        return v
    }

    /**
     * Fills the share dialog with stored values, generating and saving any missing secrets first;
     * an empty protocol shows nothing.
     */
    fun shareEdit(context: Context, protocol: String) {
        if (protocol.isEmpty()) return

        val portShare = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PORT")
        val userShare = Utils.loadPrefs(context, "DATA-SHARE-$protocol-USER")

        // The method is resolved before the password because a "2022-" method changes how the
        // password is generated.
        val methodShare = loadOrGenerate(context, "DATA-SHARE-$protocol-METHOD") {
            if (protocol == "Shadowsocks") "aes-256-gcm" else ""
        }

        val passShare = loadOrGenerate(context, "DATA-SHARE-$protocol-PASS") {
            if (protocol == "Shadowsocks") {
                if (methodShare.startsWith("2022-")) {
                    Utils.generateShadowsocks2022Key(methodShare)
                } else {
                    Utils.generateSecureNum()
                }
            }
            else ""
        }

        val uuidShare = loadOrGenerate(context, "DATA-SHARE-$protocol-UUID") {
            if (protocol == "XTLS") Utils.generateUUID() else ""
        }

        val sidShare = loadOrGenerate(context, "DATA-SHARE-$protocol-SHORTIDS") {
            if (protocol == "XTLS") Utils.generateShortIds() else ""
        }

        val sniShare = loadOrGenerate(context, "DATA-SHARE-$protocol-SNI") {
            if (protocol == "XTLS") "www.microsoft.com" else ""
        }

        // The key pair is not handled by loadOrGenerate, because both halves must come from one
        // generateCurve25519 call.
        var privShare = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY")
        var pubShare = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PUBLICKEY")

        if (protocol == "XTLS" && (privShare.isEmpty() || pubShare.isEmpty())) {
            val newKeys = Utils.generateCurve25519()
            privShare = newKeys.first
            pubShare = newKeys.second

            Utils.savePrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY", privShare)
            Utils.savePrefs(context, "DATA-SHARE-$protocol-PUBLICKEY", pubShare)
        }

        // The dialog shows every field, but Save always writes the port and then only the fields
        // that belong to the current protocol.
        localDialogData = LocalDialogData(
            title = "$protocol config",
            positiveText = "Save",
            negativeText = "Cancel",
            shareProtocol = protocol,
            sharePort = portShare,
            shareUser = userShare,
            sharePass = passShare,
            shareMethod = methodShare,
            sharePublicKey = pubShare,
            sharePrivateKey = privShare,
            shareUUID = uuidShare,
            shareShortIds = sidShare,
            shareSni = sniShare,
            onPositiveShareClick = { p, u, pw, m, priv, pub, uuid, sid, sni ->
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PORT", p)

                when (protocol) {
                    "SOCKS5", "HTTP" -> {
                        // SOCKS5 and HTTP keep a user and password; an empty pair makes shareBuild
                        // fall back to no authentication.
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-USER", u)
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-PASS", pw)
                    }
                    "Shadowsocks" -> {
                        // Shadowsocks saves the method and password exactly as edited, including
                        // empty values, which shareBuild then fills in again.
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-METHOD", m)
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-PASS", pw)
                    }
                    "XTLS" -> {
                        // XTLS saves the edited keys as given; shareBuild replaces both keys
                        // whenever either one is empty.
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-UUID", uuid)
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY", priv)
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-PUBLICKEY", pub)
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-SHORTIDS", sid)
                        Utils.savePrefs(context, "DATA-SHARE-$protocol-SNI", sni)
                    }
                }
            },
            onNegativeClick = {},
            type = LocalDialogType.SHARE
        )
    }

    /**
     * Adds one inbound JSON to list for an enabled protocol, using stored values and default
     * ports.
     */
    private fun processProtocol(context: Context, list: MutableList<String>, protocol: String, isEnabled: Boolean){
        if (!isEnabled) return

        // Default ports: SOCKS5 1080, HTTP 8080, Shadowsocks 8388, and 8443 for any other
        // protocol, which here is XTLS.
        val port = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PORT").ifEmpty {
            when(protocol){
                "SOCKS5" -> "1080"
                "HTTP" -> "8080"
                "Shadowsocks" -> "8388"
                else -> "8443"
            }
        }

        val user = Utils.loadPrefs(context, "DATA-SHARE-$protocol-USER")
        val pass = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PASS")
        val method = Utils.loadPrefs(context, "DATA-SHARE-$protocol-METHOD").ifEmpty {
            if (protocol == "Shadowsocks") "aes-256-gcm" else ""
        }

        val priv = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY")
        val pub = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PUBLICKEY")
        val uuid = Utils.loadPrefs(context, "DATA-SHARE-$protocol-UUID")
        val shortIds = Utils.loadPrefs(context, "DATA-SHARE-$protocol-SHORTIDS")
        val sni = Utils.loadPrefs(context, "DATA-SHARE-$protocol-SNI")

        // shareBuild may also save generated secrets, so a first share run fills prefs the same
        // way shareEdit does.
        val build = shareBuild(context, protocol, port, user, pass, method, priv, pub, uuid, shortIds, sni)
        if (build.isNotEmpty()) list.add(build)
    }

    /**
     * Builds the share config from the "DATA-V2RAYIFCFG" template, asks for VPN permission, and
     * starts the V2Ray tunnel with an unlimited session.
     */
    fun shareStart(context: Context) {
        val template = Utils.loadPrefs(context, "DATA-V2RAYIFCFG").trimIndent()
        val list = mutableListOf<String>()
        // Inbounds are appended in the order HTTP, SOCKS5, Shadowsocks, XTLS, whatever order the
        // toggles were set in.
        processProtocol(context, list, "HTTP", shareHttp)
        processProtocol(context, list, "SOCKS5", shareSocks5)
        processProtocol(context, list, "Shadowsocks", shareShadowsocks)
        processProtocol(context, list, "XTLS", shareXtls)

        // Inbound configs are inserted into the template in place of "CONFIG"
        val inbounds = if (list.isNotEmpty()) "," + list.joinToString(",") else ""
        // For example, two inbounds A and B give ",A,B", while none gives ""; each "CONFIG" in the
        // template is replaced with that text.
        val config = template.replace("CONFIG", inbounds)

        // When permission is missing, SHARE stays pending and vpnFreedomShare is turned off; the
        // collector of vpnAction has to start the share again.
        pendingAction = VpnPendingAction.SHARE
        if (!checkRequirements(context)) {
            vpnFreedomShare = false
            return
        }
        pendingAction = VpnPendingAction.NONE

        buttonControl = false
        viewModelScope.launch { delay(5000); buttonControl = true }
        changeConnectionStatus(ConnectionStatus.CONNECTING)
        // Share sessions are unlimited, so the timer loop never stops them.
        vpnTime = -1L

        // The hops value is fixed at "1" here, and the full config and the inbound text are passed
        // to the V2Ray start call.
        Utils.startV2RayVpn(
            context, selectHostname, selectEndpoint, selectCc, vpnCustomMtu, "1", vpnIpv4Only,
            vpnIpv6Only, selectDualstack, selectSpeed, vpnRemoteDns, vpnDnsResolver, vpnBoostSpeed, config, inbounds
        )

        // The config is sent by shareStartRequest on IO only when vpnFreedomPublic is on.
        if (vpnFreedomPublic) {
            viewModelScope.launch(Dispatchers.IO) { shareStartRequest(config, context) }
        }
    }

    /**
     * Entry point for the connect button: with no server chosen while stopped it opens "servers";
     * otherwise it checks permission and consent, then shows a connect or disconnect dialog.
     */
    fun showConnectDialog(context: Context) {
        if (selectHostname.isEmpty() && connectionStatus == ConnectionStatus.STOP) {
            navigateToScreen = "servers"
            return
        }

        pendingAction = VpnPendingAction.MAIN
        // When permission is missing, MAIN stays pending so the flow can be resumed after consent.
        if (!checkRequirements(context)) return
        pendingAction = VpnPendingAction.NONE

        // The consent dialog replaces the connect dialog only for users without zero-ads who are
        // in a GDPR region and have not allowed personalized ads.
        if (!isZeroAds(context) && GDPRHelper.isGDPR(context) && !GDPRHelper.canShowPersonalizedAds(context)) {
            showDialogConsent(context)
            return
        }

        val isStart = (connectionStatus == ConnectionStatus.STOP)
        val message = when {
            !isStart -> "Do you want to disconnect VPN?"
            isZeroAds(context) -> "Do you want to connect VPN?"
            else -> "Rewarded Inter ads will help you increase VPN time (15 mins)."
        }
        // For example, without zero-ads and with boost on, the button text is "Connect (ads)
        // (300%)"; while connected it is always "Disconnect".
        val buttonText = when {
            !isStart -> "Disconnect"
            !isZeroAds(context) && vpnBoostSpeed -> "Connect (ads) (300%)"
            isZeroAds(context) && vpnBoostSpeed -> "Connect (300%)"
            !isZeroAds(context) && !vpnBoostSpeed -> "Connect (ads)"
            else -> "Connect"
        }

        // The neutral "300%" prompt appears only when starting without boost; onLongConfirm is
        // non-null whenever starting.
        val floatingText = if (isStart && !vpnBoostSpeed) {
            "300% VPN speed?"
        } else null

        // The neutral action opens a rewarded-ad dialog whose reward sets vpnBoostSpeed; when no
        // rewarded ad is available, a toast is shown instead.
        val onLongConfirm = if (isStart) {
            {
                localDialogData = LocalDialogData(
                    title = "Rewarded ads",
                    message = "If you choose to watch rewarded ads, VPN speed will be significantly increased 300%; this feature applies best to sponsor servers. Do you want to watch ads?",
                    positiveText = "Watch",
                    negativeText = "Cancel",
                    onPositiveClick = {
                        if ((Ads.rewarded.value != null || Ads.rewardedIs.value != null) && Ads.showRewarded.value) {
                            Utils.findActivity(context)?.let { activity ->
                                Ads.showRewarded(activity, {}, { vpnBoostSpeed = true })
                            }
                        } else {
                            showDialogToast("Currently, no rewarded ads are available! Please try again later.")
                        }
                    },
                    onNegativeClick = {},
                    type = LocalDialogType.CONFIRM
                )
            }
        } else null

        // The status is read again at click time rather than reusing isStart, so a status change
        // while the dialog is open is respected.
        val onConfirm: (String) -> Unit = {
            if (connectionStatus == ConnectionStatus.STOP) requestStartVpn(context) else requestStopVpn(context)
        }

        localDialogData = LocalDialogData(
            title = selectHostname,
            titleIcon = Utils.getFlag(context, selectCc),
            message = message,
            neutralText = floatingText,
            negativeText = "Cancel",
            positiveText = buttonText,
            onNegativeClick = {},
            onNeutralClick = onLongConfirm,
            onPositiveClick = onConfirm,
            type = LocalDialogType.CONFIRM
        )
    }
}
