/*
 * Holds the state behind a VPN server-list screen: it parses stored server JSON into entries,
 * filters, searches and sorts them, pings each one and moves to the dashboard once a server is
 * picked. Data flows from the "DATA-JSON" preference through loadListServers into listDefault.
 * applyFilterServers then narrows listDefault into listServersData, and performSearch narrows that
 * further. Shuffles and sorts only reorder listServersData, so any later filter or search rebuilds
 * it from listDefault and drops that order. Ping results go into latencyMap by server id, separate
 * from the entries, and the latency filter and sortByPing read them there.
 */
package com.sydetia.idvpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.sydetia.idvpn.ui.ext.ListServersData
import com.sydetia.security.Crypto
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class ScreenServersViewModel : BaseViewModel() {
    // --- State for UI ---
    var listServersData by mutableStateOf<List<ListServersData>>(emptyList())
        private set
    var titleServers by mutableStateOf("")
        private set
    var showFilter by mutableStateOf(false)
        private set
    var searchText by mutableStateOf("")
        private set
    var showSearch by mutableStateOf(false)
    var showMenu by mutableStateOf(false)

    // Filter state
    var filterByLocation by mutableStateOf("")
    var filterByDualstack by mutableStateOf("")
    var filterByType by mutableStateOf("")
    var filterByProtocol by mutableStateOf("")
    /**
     * "999" or empty turns the latency filter off; any other value is the highest accepted
     * latency.
     */
    var filterByLatency by mutableStateOf("999")

    // Ping state
    val latencyMap = mutableStateMapOf<String, String>()

    // --- Internal helpers ---
    var listDefault by mutableStateOf<List<ListServersData>>(emptyList())
        private set
    /**
     * Makes initialize load only on its first call for this ViewModel instance.
     */
    private var initialize = false

    // --- Lifecycle ---
    fun initialize(context: Context, viewMain: viewMain) {
        if (!initialize) {
            initialize = true
            // Loading only happens while navigateToScreen is still null.
            if (navigateToScreen == null) {
                filterByDualstack = ""
                filterByType = ""
                // listDefault must be set before applyFilterServers, which reads only listDefault.
                listDefault = loadListServers(context).shuffled()
                listServersData = listDefault
                defaultLocation()
                applyFilterServers()
                titleServers = "${listServersData.size}↓"
                // Runs after filtering, so only servers that pass the default location filter get
                // pinged.
                pingAllServers()
            }
        }
    }

    // --- Ads (screenServersAdsCoroutine): banner for dialogs, interstitial before the dashboard,
    // rewarded interstitial for connect; the rewarded ad loads for zero-ads users too ---
    fun loadAdMobBanner(context: android.app.Activity) = Ads.loadBannerB(context)
    fun loadAdMobInterstitial(context: android.app.Activity) = Ads.loadInterB(context)
    fun loadAdMobRewardedInter(context: android.app.Activity) = Ads.loadRewardedInter(context)
    fun loadAdMobRewarded(context: android.app.Activity) = Ads.loadRewarded(context)
    fun loadUnityBanner(context: android.app.Activity) = Ads.loadBannerIsB(context)
    fun loadUnityInterstitial(context: android.app.Activity) = Ads.loadInterIsB(context)
    fun loadUnityRewarded(context: android.app.Activity) = Ads.loadRewardedIs(context)

    // --- Data Loader Logic ---
    private fun loadListServers(context: Context): List<ListServersData> {
        val json = Utils.loadPrefs(context, "DATA-JSON")
        if (json.isEmpty()) return emptyList()

        val list = mutableListOf<ListServersData>()
        val jsonObj = try {
            JSONObject(json)
        } catch (_: Exception) {
            return emptyList()
        }

        val serversGp = jsonObj.optString("serversgp").split("\n")

        val serversSe = jsonObj.optString("serversse").split("\n")

        // Parse serversgp
        serversGp.forEach { line ->
            try {
                val trimmedLine = line.trim()
                if (trimmedLine.isBlank() || !trimmedLine.contains("•") || trimmedLine.split("•").size < 2) {
                    return@forEach
                }

                val partsList = trimmedLine.split("•")

                // cc is the first two characters of field 0 in lower case, or "__" when field 0 is
                // shorter than two characters.
                val cc = partsList.getOrNull(0)?.trim()?.take(2)?.lowercase()?.takeIf { it.length == 2 } ?: "__"
                val location = partsList.getOrNull(7)?.trim() ?: ""
                val hostname = partsList.getOrNull(8)?.split("|")?.getOrNull(0)?.trim() ?: ""
                val dualStack = partsList.getOrNull(11)?.trim() ?: ""
                // substringAfter returns the whole field when it has no "|", so in that case
                // extraDescription repeats the hostname part as well.
                val extraDescription = partsList.getOrNull(8)?.substringAfter("|")?.trim().toString()
                val onlineAt = partsList.getOrNull(0)?.trim() ?: ""
                val endpoint =  partsList.getOrNull(13)?.trim() ?: ""
                val ipAddress = partsList.getOrNull(14)?.trim() ?: ""
                val cckey = cc.uppercase()
                val locationKey = partsList.getOrNull(7)?.trim()
                val latency = partsList.getOrNull(6)?.trim()
                // For example, cc "id", field 7 "Jakarta" and field 6 "12" give "ID - Jakarta ~
                // 12".
                val description = "$cckey - $locationKey ~ $latency"
                val speedValue =
                    partsList.getOrNull(10)?.trim()?.split("/")?.getOrNull(0)?.toIntOrNull()
                // For example, a field 10 of "100/50" gives 100 * 10_000 + 5_000_000 = 6000000. A
                // non-numeric first part gives null, and speed becomes the string "null".
                val speedGbps = speedValue?.let { it * 10_000 + 5_000_000 }
                val speed = "$speedGbps"
                val speedVw = partsList.getOrNull(10)?.trim() ?: ""

                // A line with field 11 equal to "IPv6" adds this extra entry in front of the
                // regular one, so it yields two entries.
                if (dualStack == "IPv6") {
                    val endpoint6 = "$onlineAt.SERVERS.EXAMPLE"
                    val server = ListServersData(Utils.generateUUID(), cc, location, hostname, dualStack, ipAddress, extraDescription, endpoint6,
                        endpoint, ipAddress, "999", description, speed, speedVw,  true, "443", "GP", true, "443")
                    list.add(server)
                }
                // The regular entry is tagged "IPv6" whenever field 14 is non-empty, whatever
                // field 11 says.
                val ipVersion =  if (ipAddress.isNotEmpty()) "IPv6" else "IPv4"
                val endpoint4 = "$onlineAt.SERVERS.EXAMPLE"
                val server = ListServersData(Utils.generateUUID(), cc, location, hostname, ipVersion, endpoint, extraDescription, endpoint4,
                    endpoint, "", "999", description, speed, speedVw,true, "443", "GP", true, "443")
                list.add(server)

            } catch (_: Exception) {
                // Malformed lines are skipped
            }
        }

        // Parse serversse
        serversSe.forEach { line ->
            try {
                val trimmedLine = line.trim()
                if (trimmedLine.isBlank() || !trimmedLine.contains("•") || trimmedLine.split("•").size < 2) {
                    return@forEach
                }

                val partsList = trimmedLine.split("•")
                // In this format field 5 holds "cc~location~latency~hostname", so cc, location,
                // latency and hostname all come from it.
                val cc = partsList.getOrNull(5)?.trim()?.take(2)?.lowercase()?.takeIf { it.length == 2 } ?: "__"
                val location = partsList.getOrNull(5)?.split("~")?.getOrNull(1)?.trim() ?: ""
                val hostname = partsList.getOrNull(5)?.split("~")?.getOrNull(3)?.trim() ?: ""
                val endpoint = partsList.getOrNull(1)?.trim() ?: ""
                val extraDescription = partsList.getOrNull(6)?.trim() ?: ""
                val cckey = cc.uppercase()
                val locationKey = partsList.getOrNull(5)?.split("~")?.getOrNull(1)?.trim()
                val latency = partsList.getOrNull(5)?.split("~")?.getOrNull(2)?.trim()
                val description = "$cckey - $locationKey ~ $latency"
                val onlineAt = partsList.getOrNull(0)?.trim() ?: ""
                val dualStack = partsList.getOrNull(3)?.trim() ?: ""
                // Field 4 lists nodes such as "TCP:443/UDP:1194"; the prefix matches in any case.
                val allNode = partsList.getOrNull(4)?.split("/")
                var tcpPort = ""
                var udpPort = ""
                var hasTcp = false
                var hasUdp = false

                // If several TCP or several UDP nodes appear, the last port of each kind wins.
                allNode?.forEach { node ->
                    when {
                        node.startsWith("TCP:", ignoreCase = true) -> {
                            tcpPort = node.substringAfter(":")
                            hasTcp = true
                        }
                        node.startsWith("UDP:", ignoreCase = true) -> {
                            udpPort = node.substringAfter(":")
                            hasUdp = true
                        }
                    }
                }

                // A line yields one TCP entry and one UDP entry at most, and nothing when field 4
                // has neither prefix.
                if (hasTcp) {
                    val server = ListServersData(Utils.generateUUID(), cc, location, hostname, "IPv4", extraDescription, "",
                        endpoint, extraDescription, "", "999", description, onlineAt, dualStack,
                        true, tcpPort, "SE", false, "")
                    list.add(server)
                }
                if (hasUdp) {
                    val server = ListServersData(Utils.generateUUID(), cc, location, hostname, "IPv4", extraDescription, "",
                        endpoint, extraDescription, "", "999", description, onlineAt, dualStack,
                        false, "", "SE", true, udpPort)
                    list.add(server)
                }

            } catch (_: Exception) {
                // Malformed lines are skipped
            }
        }
        return list
    }

    // --- Filter and Sort Logic ---
    private fun applyFilterServers() {
        // A server is kept only if it passes every active filter. An empty filter value, or "999"
        // for latency, passes everything.
        val filtered = mutableListOf<ListServersData>()

        listDefault.forEach {
            val latencyOk = if (filterByLatency.isNotEmpty() && filterByLatency != "999") {
                val maxLatency = filterByLatency.toIntOrNull() ?: 999
                // A ping result in latencyMap takes precedence over the parsed latency. Only its
                // digits are kept, so "45 ms" counts as 45, and "..." has none and fails.
                val latencyStr = latencyMap[it.id] ?: it.latency
                val current = latencyStr.filter { c -> c.isDigit() }.toIntOrNull()
                current != null && current <= maxLatency
            } else true
            // The dual-stack filter is matched as a case-insensitive substring of the endpoint
            // field.
            val dsOk = filterByDualstack.isEmpty() || it.endpoint.contains(filterByDualstack, ignoreCase = true)
            val typeOk = filterByType.isEmpty() || it.type.contains(filterByType, ignoreCase = true)
            // The protocol match is case-sensitive, so any non-empty value other than "TCP" or
            // "UDP" filters out every server.
            val protoOk = filterByProtocol.isEmpty() ||
                    (it.tcp && filterByProtocol == "TCP") ||
                    (it.udp && filterByProtocol == "UDP")
            // The location filter passes if it appears in either extra or location, ignoring case.
            val locOk = filterByLocation.isEmpty() ||
                    it.extra.contains(filterByLocation, ignoreCase = true) ||
                    it.location.contains(filterByLocation, ignoreCase = true)
            if (latencyOk && dsOk && typeOk && protoOk && locOk) {
                filtered.add(it)
            }
        }
        listServersData = filtered
        titleServers = "${listServersData.size}↓"
    }

    // --- Ping Logic ---
    fun pingAllServers() {
        // The map is reset on the main coroutine before any ping starts, so every shown server
        // reads "..." until its own result arrives.
        viewModelScope.launch {
            latencyMap.clear()
            listServersData.forEach { latencyMap[it.id] = "..." }
            pingListServers(listServersData)
        }
    }

    /**
     * Starts one IO coroutine per server. Each result is written back through a main-dispatcher
     * launch so that the Compose state map is changed on the main thread.
     */
    fun pingListServers(list: List<ListServersData>) {
        list.forEach {
            viewModelScope.launch(Dispatchers.IO) {
                // Any server whose tcp flag is false is pinged over UDP. A port that does not
                // parse falls back to 443.
                val port = if (it.tcp) {
                   it.tport.toIntOrNull() ?: 443
                } else {
                    it.uport.toIntOrNull() ?: 443
                }
                val protocol = if (it.tcp) "TCP" else "UDP"
                val ping = Utils.ping(it.endpoint, port, protocol)
                viewModelScope.launch { latencyMap[it.id] = ping }
            }
        }
    }

    fun pingServer(id: String) {
        // Does nothing for an id that is not in the shown list.
        val server = listServersData.find { it.id == id } ?: return
        latencyMap[id] = "..."
        viewModelScope.launch(Dispatchers.IO) {
            val port = if (server.tcp) {
                server.tport.toIntOrNull() ?: 443
            } else {
                server.uport.toIntOrNull() ?: 443
            }
            val protocol = if (server.tcp) "TCP" else "UDP"
            val ping = Utils.ping(server.endpoint, port, protocol)
            viewModelScope.launch { latencyMap[id] = ping }
        }
    }

    // --- UI Event Logic ---
    fun updateFilterByLocation(value: String) {
        filterByLocation = value
        applyFilterServers()
    }

    fun updateFilterByDualstack(value: String) {
        filterByDualstack = value
        applyFilterServers()
    }

    fun updateFilterByType(value: String) {
        filterByType = value
        applyFilterServers()
    }

    fun updateFilterByProtocol(value: String) {
        filterByProtocol = value
        applyFilterServers()
    }

    fun updateFilterByLatency(value: String) {
        // Clearing the field turns the filter off. A non-numeric value or one outside 1..999 is
        // ignored and leaves the previous filter in place.
        if (value.isEmpty()) {
            filterByLatency = "999"
            applyFilterServers()
        } else {
            val numValue = value.toIntOrNull()
            if (numValue != null && numValue in 1..999) {
                filterByLatency = value
                applyFilterServers()
            }
        }
    }

    private fun performSearch() {
        // Filtering again first makes each query narrow the filtered list rather than the previous
        // search result.
        applyFilterServers()
        val filteredList = listServersData.toList()
        val query = searchText.trim()
        listServersData = if (query.isEmpty()) {
            listServersData
        } else {
            // A server matches if the query appears, ignoring case, in any of these six fields.
            filteredList.filter { server ->
                listOf(server.cc, server.description, server.endpoint, server.hostname, server.location, server.speed)
                    .any { it.contains(query, ignoreCase = true) }
            }
        }
        titleServers = "${listServersData.size}↓"
    }

    fun selectServer(context: Context, id: String) {
        viewModelScope.launch {
            val server = listServersData.find { it.id == id }
            if (server != null) {
                // The chosen server is stored as JSON before navigation.
                Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(server))
                // The interstitial is shown only when one is loaded and showInterB is true.
                // Otherwise, or without an Activity, navigation happens at once; with the ad it
                // waits for the callback.
                if (Ads.interB.value != null || Ads.interIsB.value != null) {
                    if (Ads.showInterB.value == true) {
                        Utils.findActivity(context)?.let { activity ->
                            Ads.showInterB(activity) {
                                navigateToScreen = "dashboard"
                            }
                        } ?: run {
                            navigateToScreen = "dashboard"
                        }
                    } else {
                        navigateToScreen = "dashboard"
                    }
                } else {
                    navigateToScreen = "dashboard"
                }
            }
        }
    }

    fun clearSearchText() {
        searchText = ""
        performSearch()
    }

    /**
     * The location filter is not cleared. defaultLocation puts it back to its fixed value, and the
     * result is then filtered and shuffled.
     */
    fun resetAll() {
        filterByDualstack = ""
        filterByLatency = "999"
        filterByProtocol = ""
        filterByType = ""
        showSearch = false
        searchText = ""
        defaultLocation()
        applyFilterServers()
        shuffleServers()
    }

    fun shuffleServers() {
        listServersData = listServersData.shuffled()
    }

    fun sortByHostname(value: String) {
        // Only "AZ" sorts ascending and any other value sorts descending, both by lower-cased
        // hostname.
        listServersData = if (value == "AZ") {
            listServersData.sortedBy { it.hostname.lowercase() }
        } else {
            listServersData.sortedByDescending { it.hostname.lowercase() }
        }
    }

    fun sortByPing() {
        listServersData = listServersData.sortedWith(compareBy {
            // Only values that parse as a whole integer sort by number; "...", units or failures
            // all sort last.
            latencyMap[it.id]?.toIntOrNull() ?: Int.MAX_VALUE
        })
    }

    fun onSearchTextChanged(text: String) {
        searchText = text
        performSearch()
    }

    /**
     * Returns the default location and, unless setFilter is false, also sets it as the location
     * filter.
     */
    fun defaultLocation(setFilter: Boolean = true): String {
        // Because every load and reset calls this, the list starts narrowed to entries whose
        // location or extra contains "INDONESIA".
        val result = "INDONESIA"
        if (setFilter) {
            filterByLocation = result
        }
        return result
    }

    fun processReloadList(context: Context) {
        viewModelScope.launch {
            titleServers = "..."
            // The request text is encrypted, "+" is replaced with "CRYPTO", and the result is
            // sent; the reply is decrypted the same way.
            val text = "magicnum=1&" + Utils.getParams(context) + "&note=RELOADLIST"
            val send = Crypto.encryptAes(text).replace("+", "CRYPTO")
            val resultText = Utils.requestUrlX(send)
            val result = Crypto.decryptAes(resultText)

            // An empty or non-JSON decrypt result leaves the stored data and the list unchanged
            // and the title "...".
            if (result.isNotEmpty()) {
                val jsonObject = try { JSONObject(result) } catch (e: JSONException) { return@launch }
                // DATA-JSON must be saved before loadListServers, which reads the list from that
                // preference and not from result.
                Utils.savePrefs(context, "DATA-JSON", result)
                Utils.savePrefs(context, "DATA-CLIENTASN", jsonObject.optString("clientasn"))
                // The client fields are stored from the same reply, with clientaso in upper case
                // and clientcc in lower case.
                Utils.savePrefs(context, "DATA-CLIENTASO", jsonObject.optString("clientaso").uppercase())
                Utils.savePrefs(context, "DATA-CLIENTIP", jsonObject.optString("clientip"))
                Utils.savePrefs(context, "DATA-CLIENTCC", jsonObject.optString("clientcc").lowercase())

                // The rebuild steps after this line are the same as initialize.
                filterByDualstack = ""
                filterByType = ""
                listDefault = loadListServers(context).shuffled()
                listServersData = listDefault
                defaultLocation()
                applyFilterServers()
                titleServers = "${listServersData.size}↓"
                pingAllServers()
            }
        }
    }
}
