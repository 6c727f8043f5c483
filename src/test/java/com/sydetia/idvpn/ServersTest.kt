package com.sydetia.idvpn

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sydetia.idvpn.ui.ext.ListServersData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Issue 6: the servers screen, then the parsing and filter rules it rests on. */
@RunWith(AndroidJUnit4::class)
class ServersTest {




    private fun ComposeProbe.menu(item: String) {
        press("Menu")
        press(item)
    }

    // The stand-in serves ID01 (IPv4), ID02 (IPv6: two entries), SG01 under serversgp and SE01
    // (TCP+UDP: two entries), SE02 (TCP), SE03 (Japan) under serversse; the default location
    // filter is INDONESIA, which leaves six entries.
    private val indonesia = listOf(
        "ID01.SERVERS.EXAMPLE", "ID02.SERVERS.EXAMPLE", "ID02.SERVERS.EXAMPLE [::]",
        "[T] SE01.SERVERS.EXAMPLE:443", "[U] SE01.SERVERS.EXAMPLE:1194", "[T] SE02.SERVERS.EXAMPLE:995"
    )

    // A tall screen, so the whole list is composed.
    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    fun listSearchFilterReloadAndSelectOpenTheDashboard() {
        AppRun().use { run ->
            val ui = run.ui
            run.launch()
            ui.waitFor("6↓")
            ui.runFor(1500)
            indonesia.forEach { ui.assertTextShown(it) }
            ui.assertTextNotShown("SG01.SERVERS.EXAMPLE")

            // Search narrows the list and the title; Reset brings it back.
            ui.press("Search")
            ui.typeWhenFocused("se02")
            ui.assertTextShown("1↓")
            ui.assertTextShown("[T] SE02.SERVERS.EXAMPLE:995")
            ui.assertTextNotShown("ID01.SERVERS.EXAMPLE")
            ui.menu("Reset")
            ui.assertTextShown("6↓")

            // Protocol UDP: the GP entries (TCP and UDP) and SE01's UDP entry stay; Reset brings all back.
            ui.menu("Filter")
            ui.waitFor("Cancel", 5000)
            ui.press(ui.texts().first { it.startsWith("→ Protocol") })
            ui.press("UDP")
            ui.assertTextShown("4↓")
            ui.assertTextShown("[U] SE01.SERVERS.EXAMPLE:1194")
            ui.assertTextNotShown("[T] SE02.SERVERS.EXAMPLE:995")
            ui.menu("Reset")
            ui.assertTextShown("6↓")
            indonesia.forEach { ui.assertTextShown(it) }

            // Reload asks the anti-robot number: a wrong one is refused and nothing is fetched.
            val reloads = { run.api.requests.count { it.contains("note=RELOADLIST") } }
            ui.menu("Reload list")
            ui.waitFor("Verify")
            ui.type("1")
            ui.press("Verify")
            ui.waitFor("Invalid data!")
            ui.runFor(3500)
            assertEquals(0, reloads())
            ui.assertTextShown("6↓")

            // The right number refetches the list from the API.
            ui.menu("Reload list")
            ui.waitFor("Verify")
            ui.type(ui.secureNum())
            ui.press("Verify")
            repeat(100) { if (reloads() == 0) ui.runFor(100) }
            ui.waitFor("6↓")
            assertEquals(1, reloads())

            // A reply that is not JSON leaves the list as it was, and the title "...".
            val broken = run.serveEdited { it.addProperty("config", "not json") }
            ui.menu("Reload list")
            ui.waitFor("Verify")
            ui.type(ui.secureNum())
            ui.press("Verify")
            ui.until("the reload reached the second API") { broken.requests.isNotEmpty() }
            ui.runFor(1000)
            ui.assertTextShown("...")
            ui.assertTextNotShown("6↓")
            indonesia.forEach { ui.assertTextShown(it) }
            broken.stop()

            // A server's dialog: Select saves it and opens the dashboard with it.
            ui.press("[T] SE02.SERVERS.EXAMPLE:995")
            ui.assertTextShown("SE02.SERVERS.EXAMPLE")
            ui.press("Select (ads)")
            ui.waitFor("Dashboard")
            ui.runFor(1500)
            assertTrue(run.prefs("SELECT-SERVER").contains("\"hostname\":\"SE02.SERVERS.EXAMPLE\""))
            ui.assertTextShown("SE02.SERVERS.EXAMPLE")
            ui.assertTextNotShown("6↓")
        }
    }

    private fun idleUntil(ms: Long, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        var left = ms
        while (left > 0 && !done()) { looper.idle(); Thread.sleep(50); left -= 50 }
        looper.idle()
    }

    /** A view model initialized from DATA-JSON, its startup pings settled. */
    private fun serversFrom(config: String): ScreenServersViewModel {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        Utils.savePrefs(context, "DATA-JSON", config)
        val view = ScreenServersViewModel()
        view.initialize(context, viewMain())
        idleUntil(10000) { view.latencyMap.values.none { it == "..." } }
        return view
    }

    private fun gp(vararg f: String) = f.joinToString("•")

    @Test
    fun parsingRules() {
        val lines = listOf(
            gp("ID09", "-", "-", "-", "-", "-", "Medan", "Indonesia", "id09-gp|Medan", "-", "40/100", "IPv6", "-", "127.0.0.31", "::1"),
            gp("X", "-", "-", "-", "-", "-", "Nowhere", "Indonesia", "x-gp|Nowhere", "-", "fast", "IPv4", "-", "127.0.0.32", ""),
            "no separator here", ""
        ).joinToString("\n")
        val se = listOf(
            "1700000000•SE09.SERVERS.EXAMPLE•-•IPv4•TCP:443/UDP:1194•ID~Indonesia~Medan~vpn1•127.0.0.41",
            "1700000001•SE10.SERVERS.EXAMPLE•-•IPv4•tcp:995•ID~Indonesia~Medan~vpn2•127.0.0.42"
        ).joinToString("\n")
        val view = serversFrom(org.json.JSONObject().put("serversgp", lines).put("serversse", se).toString())
        val all = view.listDefault

        // An IPv6 line gives two GP entries: one on field 14 (the IPv6 address), one on field 13;
        // both are labelled IPv6 and carry TCP and UDP on 443. Speed "40/..." scales to 5400000.
        val id09 = all.filter { it.hostname == "ID09.SERVERS.EXAMPLE" }
        assertEquals(setOf("::1", "127.0.0.31"), id09.map { it.endpoint }.toSet())
        id09.forEach {
            assertEquals("IPv6", it.dualstack)
            assertEquals("GP", it.type)
            assertTrue(it.tcp && it.udp && it.tport == "443" && it.uport == "443")
            assertEquals("5400000", it.score)
            assertEquals("id", it.cc)
            assertEquals("ID - Indonesia ~ Medan", it.location)
        }
        // A one-letter field 0 gives the "__" country code; a non-numeric speed gives "null".
        val x = all.single { it.hostname == "X.SERVERS.EXAMPLE" }
        assertEquals("__", x.cc)
        assertEquals("null", x.score)
        assertEquals("IPv4", x.dualstack)
        // "TCP:443/UDP:1194" splits into a TCP-only and a UDP-only entry; a lower-case "tcp:995"
        // counts as TCP with port 995.
        val se09 = all.filter { it.hostname == "SE09.SERVERS.EXAMPLE" }
        assertEquals(listOf(true to "443", false to ""), se09.sortedBy { !it.tcp }.map { it.tcp to it.tport })
        assertEquals(listOf(false to "", true to "1194"), se09.sortedBy { !it.tcp }.map { it.udp to it.uport })
        se09.forEach { assertEquals("127.0.0.41", it.endpoint); assertEquals("SE", it.type) }
        val se10 = all.single { it.hostname == "SE10.SERVERS.EXAMPLE" }
        assertTrue(se10.tcp && !se10.udp)
        assertEquals("995", se10.tport)
        // The malformed lines are skipped.
        assertEquals(6, all.size)
        assertEquals("6↓", view.titleServers)

        // No DATA-JSON, or text that is not JSON, gives an empty list.
        assertEquals(emptyList<ListServersData>(), serversFrom("").listDefault)
        assertEquals(emptyList<ListServersData>(), serversFrom("not json").listDefault)
    }

    @Test
    fun filterSearchAndSortRules() {
        val config = com.google.gson.JsonParser.parseString(File(com.sydetia.idvpn.stub.ApiServer.DATA_FILE).readText())
            .asJsonObject.get("config").toString()
        val view = serversFrom(config)
        fun shown() = view.listServersData.map { it.hostname + (if (it.tcp && it.type == "SE") ":T" else "") + (if (it.udp && it.type == "SE") ":U" else "") }.sorted()

        // The default location INDONESIA matches the location text; "" shows every location.
        assertEquals("INDONESIA", view.filterByLocation)
        assertEquals(6, view.listServersData.size)
        view.updateFilterByLocation("")
        assertEquals(8, view.listServersData.size)
        view.updateFilterByLocation("japan")
        assertEquals(listOf("SE03.SERVERS.EXAMPLE:U"), shown())
        view.updateFilterByLocation("")

        // Dual stack matches the endpoint text: ":" keeps only the IPv6 address entry.
        view.updateFilterByDualstack(":")
        assertEquals(listOf("::1"), view.listServersData.map { it.endpoint })
        view.updateFilterByDualstack("")
        view.updateFilterByType("SE")
        assertTrue(view.listServersData.all { it.type == "SE" } && view.listServersData.size == 4)
        view.updateFilterByType("")
        view.updateFilterByProtocol("TCP")
        assertEquals(6, view.listServersData.size)
        view.updateFilterByProtocol("")

        // Latency: the measured value (digits only) must be at or under the limit; "..." drops.
        val ids = view.listDefault.associateBy { it.hostname + it.endpoint + it.tcp }
        view.latencyMap.clear()
        view.listDefault.forEach { view.latencyMap[it.id] = "999" }
        view.latencyMap[ids.getValue("ID01.SERVERS.EXAMPLE127.0.0.11true").id] = "42 ms"
        view.latencyMap[ids.getValue("SG01.SERVERS.EXAMPLE127.0.0.13true").id] = "100"
        view.latencyMap[ids.getValue("SE02.SERVERS.EXAMPLE127.0.0.22true").id] = "..."
        view.updateFilterByLatency("100")
        assertEquals(listOf("ID01.SERVERS.EXAMPLE", "SG01.SERVERS.EXAMPLE"), shown())
        // Out of 1..999 or not a number keeps the filter; empty lifts it.
        view.updateFilterByLatency("0")
        view.updateFilterByLatency("1000")
        view.updateFilterByLatency("abc")
        assertEquals("100", view.filterByLatency)
        assertEquals(2, view.listServersData.size)
        view.updateFilterByLatency("")
        assertEquals("999", view.filterByLatency)
        assertEquals(8, view.listServersData.size)

        // Sort by ping puts the lowest first and a non-number ("...") last; by hostname A~Z and Z~A.
        view.latencyMap[ids.getValue("ID01.SERVERS.EXAMPLE127.0.0.11true").id] = "42"
        view.sortByPing()
        assertEquals(listOf("42", "100"), view.listServersData.take(2).map { view.latencyMap[it.id] })
        assertEquals("...", view.latencyMap[view.listServersData.last().id])
        view.sortByHostname("AZ")
        assertEquals("ID01.SERVERS.EXAMPLE", view.listServersData.first().hostname)
        view.sortByHostname("ZA")
        assertEquals("SG01.SERVERS.EXAMPLE", view.listServersData.first().hostname)

        // Search runs on the freshly filtered list, trimmed and case-insensitive, over the
        // country code, description, endpoint, hostname, location and speed.
        view.updateFilterByType("GP")
        view.onSearchTextChanged("  singapore ")
        assertEquals(listOf("SG01.SERVERS.EXAMPLE"), shown())
        assertEquals("1↓", view.titleServers)
        view.onSearchTextChanged("vpn100002")
        assertTrue(view.listServersData.isEmpty())
        view.updateFilterByType("")
        view.onSearchTextChanged("vpn100002")
        assertEquals(listOf("SE02.SERVERS.EXAMPLE:T"), shown())
        view.onSearchTextChanged("60/100")
        assertEquals(listOf("ID02.SERVERS.EXAMPLE", "ID02.SERVERS.EXAMPLE"), shown())
        view.clearSearchText()
        assertEquals("8↓", view.titleServers)

        // Reset clears every filter and the search, and the location goes back to INDONESIA.
        view.updateFilterByProtocol("UDP")
        view.onSearchTextChanged("SE")
        view.resetAll()
        assertEquals(listOf("", "", "", "999", "INDONESIA"),
            listOf(view.filterByProtocol, view.filterByType, view.searchText, view.filterByLatency, view.filterByLocation))
        assertEquals(6, view.listServersData.size)
        assertFalse(view.showSearch)
    }
}
