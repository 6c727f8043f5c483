/*
 * Backs a history screen by loading saved server records from the "DATA-HISTORY" preference as
 * JSON. The full list is kept in listDefault, and a filtered copy is exposed in listHistoryData,
 * which search, shuffle and sort rewrite. Ping results go into latencyMap, keyed by record uuid:
 * first "..." and then the value computed on an IO coroutine. Selecting a record saves its server
 * as JSON under "SELECT-SERVER" and raises popBackStack for the screen to act on. Search filters
 * nothing until initialize has loaded the list.
 */
package com.sydetia.idvpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.viewModelScope
import com.sydetia.idvpn.ui.ext.ListServersData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ViewModel cho màn hình History.
 * Dữ liệu đọc/ghi key "DATA-HISTORY".
 */
class ScreenHistoryViewModel : BaseViewModel() {

    /**
     * Set on the first initialize call, so later calls never reload the history for this ViewModel
     * instance.
     */
    private var initialize = false
    /**
     * Unfiltered source for performSearch; every search rebuilds listHistoryData from it.
     */
    private var listDefault: List<ScreenHistoryData> by mutableStateOf(listOf())

    val latencyMap: SnapshotStateMap<String, String> = mutableStateMapOf()

    var listHistoryData   by mutableStateOf<List<ScreenHistoryData>>(listOf())
        private set

    var titleServers      by mutableStateOf("")
        private set

    var searchText        by mutableStateOf("")
        private set

    var showSearch        by mutableStateOf(false)

    var showMenu          by mutableStateOf(false)

    var popBackStack      by mutableStateOf(false)

    // ── Init ────────────────────────────────────────────────────────────
    fun initialize(context: Context, viewMain: viewMain) {
        if (initialize) return
        initialize = true

        // When navigateToScreen is already set, nothing loads, yet the guard above stays set.
        if (navigateToScreen == null) {
            listDefault = loadListHistory(context)
            performSearch()
        }
    }

    // ── Search ──────────────────────────────────────────────────────────
    fun onSearchTextChanged(text: String) {
        searchText = text
        performSearch()
    }

    fun clearSearchText() {
        searchText = ""
        performSearch()
    }

    private fun performSearch() {
        // A blank query after trimming shows the whole list. Otherwise a record matches when any
        // of its five server fields contains the query case-insensitively, so "us" matches a cc of
        // "US".
        val query = searchText.trim()
        val filteredHistoryData = if (query.isEmpty()) {
            listDefault
        } else {
            listDefault.filter { record ->
                listOf(record.server.cc, record.server.description, record.server.endpoint, record.server.hostname, record.server.location).any {
                    it.contains(query, ignoreCase = true)
                }
            }
        }
        this.listHistoryData = filteredHistoryData

        // Counts the filtered list, so 3 matches out of 10 records gives "3↓ History".
        titleServers = "${listHistoryData.size}↓ History"
    }

    // ── Clear History ───────────────────────────────────────────────────
    fun clearData(context: Context) {
        // loadListHistory treats "[]" as empty without parsing.
        Utils.savePrefs(context, "DATA-HISTORY", "[]")
        listDefault = loadListHistory(context)
        performSearch()
    }

    // ── Ping ────────────────────────────────────────────────────────────
    fun pingAllServers() {
        viewModelScope.launch {
            // Clearing first drops uuids no longer shown, and each shown record reads "..." until
            // its result arrives.
            latencyMap.clear()
            listHistoryData.forEach { record ->
                latencyMap[record.uuid] = "..."
            }
            pingListServers(listHistoryData)
        }
    }

    fun pingListServers(list: List<ScreenHistoryData>) {
        list.forEach { record ->
            viewModelScope.launch(Dispatchers.IO) {
                /**
                 * TCP servers use tport and others uport; unparsable text falls back to 443, so
                 * "abc" becomes 443.
                 */
                val port = if (record.server.tcp) record.server.tport.toIntOrNull() ?: 443 else record.server.uport.toIntOrNull() ?: 443
                val protocol = if (record.server.tcp) "TCP" else "UDP"
                val pingResult = Utils.ping(record.server.endpoint, port, protocol)
                /**
                 * Writes the result from viewModelScope's main dispatcher rather than the IO
                 * thread.
                 */
                viewModelScope.launch {
                    latencyMap[record.uuid] = pingResult
                }
            }
        }
    }

    fun pingServer(uuid: String) {
        // Looks only in the currently filtered list; an unknown uuid does nothing.
        val record = listHistoryData.firstOrNull { it.uuid == uuid } ?: return
        val server = record.server
        latencyMap[uuid] = "..."
        viewModelScope.launch(Dispatchers.IO) {
            val port = if (server.tcp) server.tport.toIntOrNull() ?: 443 else server.uport.toIntOrNull() ?: 443
            val protocol = if (server.tcp) "TCP" else "UDP"
            val pingResult = Utils.ping(server.endpoint, port, protocol)
            viewModelScope.launch {
                latencyMap[uuid] = pingResult
            }
        }
    }

    // ── Select Server → savePrefs("SELECT-SERVER") ─────────────────────
    fun selectServer(context: Context, uuid: String) {
        viewModelScope.launch {
            // A uuid missing from the filtered list saves nothing and leaves popBackStack
            // unchanged.
            val server = listHistoryData.firstOrNull { it.uuid == uuid }?.server ?: return@launch
            Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(server))
            popBackStack = true
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun loadListHistory(context: Context): List<ScreenHistoryData> {
        val historyData = Utils.loadPrefs(context, "DATA-HISTORY")
        // Empty, "[]", null or unparsable data all yield an empty list instead of an exception.
        if (historyData.isBlank() || historyData == "[]") return listOf()
        return try {
            Gson().fromJson(
                historyData,
                object : TypeToken<List<ScreenHistoryData>>() {}.type
            ) ?: listOf()
        } catch (e: Exception) {
            listOf()
        }
    }

    fun shuffleServers() {
        // Shuffle and sort reorder only the displayed list; the next search restores listDefault's
        // order.
        listHistoryData = listHistoryData.shuffled()
    }

    fun sortByTime(value: String) {
        // "ON" sorts ascending and any other value descending, by the text of time, so numbers of
        // differing length order lexically, for example 10 before 9.
        listHistoryData = if (value == "ON") {
            listHistoryData.sortedBy { it.time.toString() }
        } else {
            listHistoryData.sortedByDescending { it.time.toString() }
        }
    }
}
