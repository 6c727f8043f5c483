/*
 * Keeps a list of user-added servers as JSON under the "DATA-CUSTOM" preference and exposes a
 * filtered view of it as Compose state. listDefault holds every stored entry, and performSearch
 * rebuilds listCustomData and titleServers from it using searchText. Adding, deleting and clearing
 * each write the preference first and then refresh that state. Adding and selecting resolve domain
 * names to IPv4 on the IO dispatcher and switch to Main before touching UI state. Ping results
 * land in latencyMap keyed by the history entry's uuid, with "..." marking a ping still running.
 */
package com.sydetia.idvpn

import android.content.Context
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.sydetia.idvpn.ui.ext.ListServersData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenCustomViewModel : BaseViewModel() {

    // 1. CÁC BIẾN TRẠNG THÁI
    private var initialize = false
    /**
     * The full stored list; searching never changes it, so clearing the query always brings back
     * every entry.
     */
    private var listDefault: List<ScreenHistoryData> by mutableStateOf(emptyList())

    /**
     * The visible list the screen renders; shuffling and sorting reorder only this copy.
     */
    var listCustomData by mutableStateOf(emptyList<ScreenHistoryData>())
        private set
        
    /**
     * Keyed by the ScreenHistoryData uuid, not the server id, so the same server added twice gets
     * two separate results.
     */
    val latencyMap = mutableStateMapOf<String, String>()

    var searchText by mutableStateOf("")
        private set
        
    var titleServers by mutableStateOf("")
        private set

    var showDialogAdd by mutableStateOf(false)
    var showSearch by mutableStateOf(false)
    var showMenu by mutableStateOf(false)
    var popBackStack by mutableStateOf(false)

    // 2. HÀM KHỞI TẠO: Load dữ liệu ban đầu
    fun initialize(context: Context) {
        if (initialize) return
        initialize = true
        // The flag is already set, so when navigateToScreen is non-null the list stays empty and
        // later calls load nothing either.
        if (navigateToScreen != null) return
        
        listDefault = loadListCustom(context)
        performSearch()
    }

    fun loadListCustom(context: Context): List<ScreenHistoryData> {
        val listJson = Utils.loadPrefs(context, "DATA-CUSTOM")
        // A blank or "[]" value skips parsing, and a Gson failure or null result also falls back
        // to an empty list.
        if (listJson.isBlank() || listJson == "[]") return emptyList()
        val listType = object : TypeToken<List<ScreenHistoryData>>() {}.type
        return try { Gson().fromJson(listJson, listType) ?: emptyList() } catch (_: Exception) { emptyList() }
    }

    // 3. LOGIC TÌM KIẾM & LỌC DANH SÁCH
    fun onSearchTextChanged(text: String) {
        searchText = text
        performSearch()
    }

    private fun performSearch() {
        val query = searchText.trim()
        val filtered = if (query.isEmpty()) {
            listDefault
        } else {
            listDefault.filter { item ->
                val server = item.server
                // For example, the query "custom" matches every entry added through
                // confirmAddServer, because that method sets both cc and location to "Custom".
                listOf(server.cc, server.description, server.endpoint, server.hostname, server.location).any {
                    it.contains(query, ignoreCase = true)
                }
            }
        }
        listCustomData = filtered
        // With 3 matches the title reads "3↓ Custom".
        titleServers = "${listCustomData.size}↓ Custom"
    }

    // 4. LOGIC THÊM SERVER (Xử lý dữ liệu nặng ở IO)
    fun addServer() { showDialogAdd = true }

    fun confirmAddServer(context: Context, input: String, tcp: Boolean, port: String) {
        var hostname = input.lowercase().trim()
        // Bracket stripping turns "[::1]" into "::1", so the colon check below still treats it as
        // an address.
        hostname = hostname.replace("[", "").replace("]", "")

        if (hostname.isEmpty() || port.isEmpty()) {
            showDialogToast("Please fill all fields!")
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            // Any input containing a colon counts as an IPv6 literal and skips DNS resolution
            // entirely.
            val isIP = Patterns.IP_ADDRESS.matcher(hostname).matches() || hostname.contains(":")
            val endpoint = if (isIP) {
                hostname
            } else {
                try {
                    // Only an IPv4 result is accepted, so a domain that resolves only to IPv6
                    // addresses is rejected.
                    val ipv4Address = InetAddress.getAllByName(hostname).find { it is Inet4Address }?.hostAddress
                    if (ipv4Address == null) {
                        withContext(Dispatchers.Main) { showDialogToast("Cannot resolve domain to IPv4!") }
                        return@launch
                    }
                    ipv4Address
                } catch (_: Exception) {
                    withContext(Dispatchers.Main) { showDialogToast("Invalid domain or network error!") }
                    return@launch
                }
            }

            val isIPv6 = endpoint.lowercase().contains(":")
            // For example, "2001:db8::1" is stored with hostname "[2001:DB8::1]", endpoint and
            // ipv6 "2001:db8::1", and an empty description.
            val hostnameVal = if (isIPv6) "[${hostname.uppercase()}]" else hostname.uppercase()

            val server = ListServersData(
                id = Utils.generateUUID(),
                location = "Custom",
                cc = "Custom",
                country = "",
                endpoint = endpoint.lowercase(),
                hostname = hostnameVal,
                description = if (isIPv6) "" else endpoint.lowercase(),
                ipv6 = if (isIPv6) endpoint.lowercase() else "",
                latency = "999",
                tcp = tcp,
                tport = if (tcp) port else "",
                type = "SE",
                udp = !tcp,
                uport = if (!tcp) port else "",
                dualstack = "",
                extra = "",
                ipv4 = "",
                score = "",
                speed = ""
            )

            val historyItem = ScreenHistoryData(server, System.currentTimeMillis(), Utils.generateUUID())
            // The list is re-read from the preference instead of taken from listDefault, and the
            // new entry goes at index 0, so the newest entry comes first.
            val historyJson = Utils.loadPrefs(context, "DATA-CUSTOM", "[]")
            val type = object : TypeToken<MutableList<ScreenHistoryData>>() {}.type
            val list: MutableList<ScreenHistoryData> = try { Gson().fromJson(historyJson, type) ?: mutableListOf() } catch (_: Exception) { mutableListOf() }
            
            list.add(0, historyItem)
            Utils.savePrefs(context, "DATA-CUSTOM", Gson().toJson(list))

            // State is reloaded on Main so the Compose snapshot changes happen on the UI thread.
            withContext(Dispatchers.Main) {
                showDialogAdd = false
                listDefault = loadListCustom(context)
                performSearch()
            }
        }
    }

    // 5. CÁC LOGIC HÀNH ĐỘNG KHÁC
    fun selectServer(context: Context, uuid: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The lookup covers only the currently filtered list, so an entry hidden by the search
            // cannot be selected.
            val server = listCustomData.find { it.uuid == uuid }?.server ?: return@launch
            
            // The stored hostname is uppercase and may be bracketed, so it is lowercased before
            // the check. Any value containing a colon is used as the endpoint unchanged.
            val hostname = server.hostname.lowercase()
            val isIP = Patterns.IP_ADDRESS.matcher(hostname).matches() || hostname.contains(":")
            
            val endpoint = if (isIP) hostname else {
                try {
                    InetAddress.getAllByName(hostname).find { it is Inet4Address }?.hostAddress ?: return@launch
                } catch (_: Exception) { 
                    return@launch 
                }
            }

            // This changes the server object that the list entry also holds, and the domain is
            // resolved again on every selection.
            server.endpoint = endpoint
            
            Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(server))
            
            // Tells the UI to navigate back once the selection has been saved.
            withContext(Dispatchers.Main) { popBackStack = true }
        }
    }

    fun clearData(context: Context) {
        Utils.savePrefs(context, "DATA-CUSTOM", "[]")
        listDefault = loadListCustom(context)
        performSearch()
    }

    fun deleteServer(context: Context, uuid: String) {
        val listFiltered = listDefault.filter { it.uuid != uuid }
        // An unchanged size means the uuid was not found, so nothing is written.
        if (listFiltered.size == listDefault.size) return
        
        Utils.savePrefs(context, "DATA-CUSTOM", Gson().toJson(listFiltered))
        latencyMap.remove(uuid)
        listDefault = listFiltered
        performSearch()
    }

    fun shuffleServers() {
        // The next performSearch restores the stored order.
        listCustomData = listCustomData.shuffled()
    }

    fun sortByTime(value: String) {
        listCustomData = if (value == "ON") {
            // The comparison is on strings, so it matches numeric order only while the millisecond
            // timestamps have the same number of digits. "ON" puts the oldest entry first.
            listCustomData.sortedBy { it.time.toString() }
        } else {
            listCustomData.sortedByDescending { it.time.toString() }
        }
    }

    // 6. LOGIC PING
    fun pingServer(uuid: String) {
        val item = listCustomData.find { it.uuid == uuid } ?: return
        val server = item.server
        latencyMap[uuid] = "..."

        viewModelScope.launch(Dispatchers.IO) {
            // A port that is missing or not a number falls back to 443.
            val port = if (server.tcp) server.tport.toIntOrNull() ?: 443 else server.uport.toIntOrNull() ?: 443
            val protocol = if (server.tcp) "TCP" else "UDP"
            val result = Utils.ping(server.endpoint, port, protocol)

            // The result is written on viewModelScope's default main dispatcher instead of the IO
            // thread that ran the ping.
            viewModelScope.launch {
                latencyMap[uuid] = result
            }
        }
    }

    fun pingAllServers() {
        viewModelScope.launch {
            // Every visible entry is marked pending first, and pingListServers then starts one
            // concurrent IO coroutine per entry.
            latencyMap.clear()
            listCustomData.forEach {
                latencyMap[it.uuid] = "..."
            }
            pingListServers(listCustomData)
        }
    }

    fun pingListServers(list: List<ScreenHistoryData>) {
        list.forEach { record ->
            viewModelScope.launch(Dispatchers.IO) {
                val port = record.server.let { if (it.tcp) it.tport.toIntOrNull() ?: 443 else it.uport.toIntOrNull() ?: 443 }
                val protocol = if (record.server.tcp) "TCP" else "UDP"
                val result = Utils.ping(record.server.endpoint, port, protocol)

                viewModelScope.launch {
                    latencyMap[record.uuid] = result
                }
            }
        }
    }
    
    fun clearSearchText() {
        // An empty query makes performSearch show all of listDefault again.
        searchText = ""
        performSearch()
    }
}
