/*
 * Drives the loading screen. A single startup run checks how often the app is launched, sets up a
 * device identifier, sends an encrypted INITIALIZE request and, if the reply allows, stores the
 * returned configuration and asks for ad consent. The ad SDK entry points then dismiss the loading
 * dialog and set navigateToScreen, or a 15-second timer does so instead. The flags initialize,
 * initializeDashboard and adSdkInitStarted are shared between these paths and stop the startup,
 * the SDK start and the fallback from repeating. Control runs from initialize(activity, main) to
 * the three-argument initialize, then saveData, then requestConsentInformation.
 */
package com.sydetia.idvpn

import android.app.Activity
import android.content.Context

import androidx.lifecycle.viewModelScope

import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.security.Crypto
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class ScreenLoadingViewModel : BaseViewModel() {
    /**
     * Set before the work starts, so any later call to the two-argument initialize does nothing,
     * even if the first call skipped startup because a destination was already chosen.
     */
    private var initialize = false
    /**
     * Set by the LevelPlay callbacks or by the fallback timer; the timer navigates only while it
     * is still false.
     */
    private var initializeDashboard = false
    /**
     * getAndSet returns the previous value, so only the first caller sees false and starts the
     * SDK, even if calls overlap across threads.
     */
    val adSdkInitStarted = AtomicBoolean(false)

    /**
     * Starts two coroutines on viewModelScope: a 15-second fallback timer and the four-argument
     * SDK start; whichever sets initializeDashboard first decides whether the timer navigates.
     */
    internal fun initializeAdMobSdk(activity: Activity, main: viewMain) {
        if (adSdkInitStarted.getAndSet(true)) {
            return
        }
        // Fall back to the server list if the dashboard was not opened within 15 seconds
        viewModelScope.launch {
            delay(15000L)
            if (!initializeDashboard) {
                initializeDashboard = true
                main.dismissDialog()
                navigateToScreen = "servers"
            }
        }
        viewModelScope.launch {
            // Resolves to the four-parameter overload rather than to this method, since the
            // argument count differs; the Activity is passed twice.
            initializeAdMobSdk(activity, this@ScreenLoadingViewModel, activity, main)
        }
    }

    /**
     * Initializes LevelPlay with the key held in the ironsource string resource. Both outcomes set
     * initializeDashboard, dismiss the dialog and call loadAdsCoroutine; they differ only in which
     * navigation helper runs afterwards.
     */
    internal fun initializeIronSourceSdk(activity: Activity, main: viewMain) {
        val initRequest = LevelPlayInitRequest.Builder(activity.getString(R.string.ironsource))
            .build()
        LevelPlay.init(activity, initRequest, object : LevelPlayInitListener {
                override fun onInitFailed(error: LevelPlayInitError) {
                    initializeDashboard = true
                    main.dismissDialog()
                    loadAdsCoroutine(activity)
                    viewModelScope.launch {
                        initFailedNavigation(this@ScreenLoadingViewModel)
                    }
                }

                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    initializeDashboard = true
                    main.dismissDialog()
                    loadAdsCoroutine(activity)
                    viewModelScope.launch {
                        initSuccessNavigation(this@ScreenLoadingViewModel)
                    }
                }
            })
    }

    /**
     * Startup runs only while navigateToScreen is still null. The VPN is force-stopped first, and
     * then the overload that takes a Context, an Activity and a viewMain runs, with the Activity
     * serving as both the Context and the Activity.
     */
    fun initialize(activity: Activity, main: viewMain) {
        if (!initialize) {
            initialize = true
            if (navigateToScreen == null) {
                Utils.forceStopVpn(activity)
                viewModelScope.launch {
                    initialize(activity, activity, main)
                }
            }
        }
    }

    fun requestConsentInformation(activity: Activity, main: viewMain) {
        viewModelScope.launch {
            requestConsentInfo(activity, main)
        }
    }

    /**
     * One coroutine runs these steps in order: the invalid-data check, the launch-rate check, the
     * background worker load, identifier setup, optional order verification, and then the
     * INITIALIZE request, whose reply decides what happens next.
     */
    fun initialize(context: Context, activity: Activity, viewMain: viewMain) {
        viewModelScope.launch {
            // A stored DATA-INVALID of "1" ends startup silently, with no dialog and no
            // navigation.
            if (Utils.loadPrefs(context, "DATA-INVALID") == "1") {
                return@launch
            }

            // The stored time is in seconds, matching currentTime. A missing or non-numeric value
            // becomes 0, so the 15-second check below passes.
            val lastLaunchTime = Utils.loadPrefs(context, "DATA-UNIXTIME").toLongOrNull() ?: 0L
            val currentTime = System.currentTimeMillis() / 1000L
            if (currentTime - lastLaunchTime < 15L) {
                // Seconds left in the 15-second window; for example, a last launch at 1000 and a
                // current time of 1004 gives 1000 - 1004 + 15 = 11.
                val wait = lastLaunchTime - currentTime + 15L
                showDialogToast("You keep launching app too quickly.<br>Try open app again after ${wait}s!")
                // The toast stays on screen for 3 seconds before finishAffinity is set.
                delay(3000)
                finishAffinity = true
                return@launch
            }

            // This runs concurrently on the IO dispatcher, and startup does not wait for it.
            viewModelScope.launch(Dispatchers.IO) {
                loadWorkersData(context)
            }

            // A valid advertising ID always overwrites the stored UUID and its MD5 hash. Otherwise
            // a random UUID is generated only when no valid one is stored, so the fallback ID
            // stays the same across launches.
            val advertisingId = Utils.getAdvertisingId(context)
            if (Utils.isValidUUID(advertisingId)) {
                val hashedId = Utils.generateMD5(advertisingId)
                Utils.savePrefs(context, "DATA-UUID", advertisingId)
                Utils.savePrefs(context, "DATA-HASHED", hashedId)
            } else {
                if (!Utils.isValidUUID(Utils.loadPrefs(context, "DATA-UUID"))) {
                    val newUUID = Utils.generateUUID()
                    val hashedId = Utils.generateMD5(newUUID)
                    Utils.savePrefs(context, "DATA-UUID", newUUID)
                    Utils.savePrefs(context, "DATA-HASHED", hashedId)
                }
            }

            val orderId = Utils.loadPrefs(context, "DATA-ORDERID")
            // Verification runs in the background only when an order ID was saved earlier.
            if (orderId.isNotEmpty()) {
                viewModelScope.launch(Dispatchers.IO) {
                    verifyOrder(context, orderId, this@ScreenLoadingViewModel)
                }
            }

            val queryParams = "magicnum=1&" + Utils.getParams(context) + "&note=INITIALIZE"
            // Each '+' in the encrypted text is replaced with the literal CRYPTO before the text
            // is sent.
            val encodedParams = Crypto.encryptAes(queryParams).replace("+", "CRYPTO")
            val response = Utils.requestUrlX(encodedParams)
            val decodedResponse = Crypto.decryptAes(response)

            // An empty (or, below, non-JSON) decrypted response does nothing more, so no data is
            // saved, no dialog is shown and the screen does not advance.
            if (decodedResponse.isNotEmpty()) {
                // If handleAuthFailure reports a failure, startup ends by setting finishAffinity,
                // and nothing is parsed or saved.
                if (Utils.handleAuthFailure(context, decodedResponse)) {
                    finishAffinity = true
                    return@launch
                }

                val jsonObject = try { JSONObject(decodedResponse) } catch (e: JSONException) { return@launch }
                // optString gives an empty string for a missing key, so absent fields are saved as
                // empty strings, and an absent message leads straight to saveData.
                val message = jsonObject.optString("message")

                // Both branches below use this one save path. The writes are launched on IO, and
                // requestConsentInformation is called right after the launch without waiting, so
                // the consent request can start before the preferences are written.
                fun saveData() {
                    viewModelScope.launch(Dispatchers.IO) {
                        Utils.savePrefs(context, "DATA-JSON", decodedResponse)
                        Utils.savePrefs(context, "DATA-BLAPPFILTER", jsonObject.optString("blappfilter"))
                        Utils.savePrefs(context, "DATA-CLIENTASN", jsonObject.optString("clientasn"))
                        Utils.savePrefs(context, "DATA-CLIENTASO", jsonObject.optString("clientaso").uppercase())
                        Utils.savePrefs(context, "DATA-CLIENTCC", jsonObject.optString("clientcc").lowercase())
                        Utils.savePrefs(context, "DATA-CLIENTIP", jsonObject.optString("clientip"))
                        Utils.savePrefs(context, "DATA-DNSV4A", jsonObject.optString("dnsv4a"))
                        Utils.savePrefs(context, "DATA-DNSV4B", jsonObject.optString("dnsv4b"))
                        Utils.savePrefs(context, "DATA-DNSV6A", jsonObject.optString("dnsv6a"))
                        Utils.savePrefs(context, "DATA-DNSV6B", jsonObject.optString("dnsv6b"))
                        Utils.savePrefs(context, "DATA-SERVERSGP", jsonObject.optString("serversgp"))
                        Utils.savePrefs(context, "DATA-SERVERSSE", jsonObject.optString("serversse"))
                        Utils.savePrefs(context, "DATA-SHOWADMOB", jsonObject.optString("showadmob"))
                        Utils.savePrefs(context, "DATA-SHOWUNITY", jsonObject.optString("showunity"))
                        Utils.savePrefs(context, "DATA-USERPASSGP", jsonObject.optString("userpassgp"))
                        Utils.savePrefs(context, "DATA-V2RAYDFCFG", jsonObject.optString("v2raydfcfg"))
                        Utils.savePrefs(context, "DATA-V2RAYIFCFG", jsonObject.optString("v2rayifcfg"))
                        Utils.savePrefs(context, "DATA-V2RAYSSCFG", jsonObject.optString("v2raysscfg"))
                        Utils.savePrefs(context, "DATA-V2RAYUUID1", jsonObject.optString("v2rayuuid1"))
                        Utils.savePrefs(context, "DATA-V2RAYUUID2", jsonObject.optString("v2rayuuid2"))
                        Utils.savePrefs(context, "DATA-VPNGPCFG", jsonObject.optString("vpngpcfg"))
                        Utils.savePrefs(context, "DATA-VPNSECFG", jsonObject.optString("vpnsecfg"))
                        Utils.savePrefs(context, "DATA-WEBVIEW", jsonObject.optString("webview"))

                        // geoip.dat and geosite.dat are copied from assets only when absent, so
                        // files already in filesDir are never overwritten by the bundled copies.
                        val geoIp = File(context.filesDir, "geoip.dat")
                        val geoSite = File(context.filesDir, "geosite.dat")

                        if (!geoIp.exists()) {
                            context.assets.open("geoip.dat").use { input -> geoIp.outputStream().use { input.copyTo(it) } }
                        }

                        if (!geoSite.exists()) {
                            context.assets.open("geosite.dat").use { input -> geoSite.outputStream().use { input.copyTo(it) } }
                        }
                    }

                    requestConsentInformation(activity, viewMain)
                }

                // A non-empty server message must be confirmed before anything is saved, because
                // saveData is tied only to onPositiveClick.
                if (message.isNotEmpty()) {
                    localDialogData = LocalDialogData(
                        title = "Message",
                        message = message,
                        positiveText = "Understood",
                        type = LocalDialogType.CONFIRM,
                        onPositiveClick = { saveData() }
                    )
                } else {
                    saveData()
                }
            }
        }
    }
}
