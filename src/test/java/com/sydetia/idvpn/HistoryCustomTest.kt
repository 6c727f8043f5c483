package com.sydetia.idvpn

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.sydetia.idvpn.ui.ext.ListServersData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 9: the history and custom servers screens, then their search and list rules. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp") // tall: the shuffled servers list is composed whole
class HistoryCustomTest {




    /** Taps an unlabelled control (a bare icon). */
    private fun ComposeProbe.tap(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    // As the servers list parses the stand-in's ID01 (GP) and SE02 (SE, TCP 995) lines.
    private val id01 = ListServersData("u-id01", "id", "Indonesia", "id01-gp", "IPv4", "127.0.0.11", "Jakarta",
        "ID01.SERVERS.EXAMPLE", "127.0.0.11", "", "999", "ID - Indonesia ~ Jakarta", "5400000", "40/100", true, "443", "GP", true, "443")
    private val se02 = ListServersData("u-se02", "id", "Indonesia", "vpn100002", "IPv4", "127.0.0.22", "",
        "SE02.SERVERS.EXAMPLE", "127.0.0.22", "", "999", "ID - Indonesia ~ Bandung", "1700000100", "IPv4", true, "995", "SE", false, "")

    @Test
    fun historyListsSearchesReselectsAndClears() {
        AppRun().use { run ->
            val ui = run.ui
            // Two connects: connecting saves the selected server to DATA-HISTORY (saveHistory).
            val dashboard = ScreenDashboardViewModel()
            for (server in listOf(id01, se02)) {
                Utils.savePrefs(run.context, "SELECT-SERVER", Gson().toJson(server))
                dashboard.saveHistory(run.context)
            }
            run.toDashboard()
            run.openFromMenu("History")

            // Both listed, the newest (SE02) first.
            ui.assertTextShown("2↓ History")
            val texts = ui.texts()
            assertTrue(texts.toString(), texts.indexOf("[T] SE02.SERVERS.EXAMPLE:995") in 0 until texts.indexOf("ID01.SERVERS.EXAMPLE"))

            // A search narrows it; Reselect (on what it found) returns to the dashboard with that server.
            ui.press("2↓ History")
            ui.typeWhenFocused("bandung")
            ui.assertTextShown("1↓ History")
            ui.assertTextNotShown("ID01.SERVERS.EXAMPLE")
            ui.press("[T] SE02.SERVERS.EXAMPLE:995")
            ui.press("Reselect")
            ui.waitFor("Dashboard")
            ui.runFor(1500)
            assertTrue(run.prefs("SELECT-SERVER").contains("\"hostname\":\"SE02.SERVERS.EXAMPLE\""))
            ui.assertTextShown("SE02.SERVERS.EXAMPLE")

            // Clear: a wrong anti-robot number keeps the history, the right one empties it.
            run.openFromMenu("History")
            for (right in listOf(false, true)) {
                ui.tap(ui.rowControls("2↓ History").last())
                ui.press("Clear data")
                ui.press("Agree")
                ui.waitFor("Verify")
                ui.type(if (right) ui.secureNum() else "1")
                ui.press("Verify")
                if (!right) {
                    ui.waitFor("Invalid data!")
                    ui.runFor(3500)
                    ui.assertTextShown("2↓ History")
                    ui.assertTextShown("ID01.SERVERS.EXAMPLE")
                }
            }
            ui.waitFor("0↓ History")
            ui.assertTextNotShown("ID01.SERVERS.EXAMPLE")
            assertEquals("[]", run.prefs("DATA-HISTORY"))
        }
    }

    @Test
    fun customAddsListsSelectsAndDeletes() {
        AppRun().use { run ->
            val ui = run.ui
            run.toDashboard()
            run.openFromMenu("Custom")
            ui.assertTextShown("0↓ Custom")

            // The add icon comes first on the bar, the menu second.
            ui.tap(ui.rowControls("0↓ Custom").first())
            ui.waitFor("Custom VPN Gate Server")
            ui.press("Add")
            ui.waitFor("Please fill all fields!")
            ui.type("no-such-host.invalid", 0)
            ui.type("443", 1)
            ui.press("Add")
            ui.waitFor("Invalid domain or network error!")
            ui.assertTextShown("0↓ Custom")

            // "127.0.0.1", TCP (the default), 443: listed.
            ui.type("127.0.0.1", 0)
            ui.press("Add")
            ui.waitFor("1↓ Custom")
            ui.assertTextShown("[T] 127.0.0.1:443")
            ui.assertTextNotShown("Custom VPN Gate Server")

            // Select returns to the dashboard with it.
            ui.press("[T] 127.0.0.1:443")
            ui.press("Select")
            ui.waitFor("Dashboard")
            ui.runFor(1500)
            val selected = Gson().fromJson(run.prefs("SELECT-SERVER"), ListServersData::class.java)
            assertEquals(listOf("127.0.0.1", "127.0.0.1", "443", "SE"), listOf(selected.hostname, selected.endpoint, selected.tport, selected.type))
            ui.assertTextShown("127.0.0.1")

            // Delete (after the anti-robot number) removes it.
            run.openFromMenu("Custom")
            ui.press("[T] 127.0.0.1:443")
            ui.press("Delete this!")
            ui.waitFor("Verify")
            ui.type(ui.secureNum())
            ui.press("Verify")
            ui.waitFor("0↓ Custom")
            ui.assertTextNotShown("[T] 127.0.0.1:443")
            assertEquals("[]", run.prefs("DATA-CUSTOM"))
        }
    }

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun idleUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = 10000
        do { looper.idle(); Thread.sleep(20); left -= 20 } while (left > 0 && !done())
        looper.idle()
    }

    @Test
    fun historySearchAndListRules() {
        val older = ScreenHistoryData(id01, 1_700_000_000_000, "h1")
        val newer = ScreenHistoryData(se02, 1_700_000_100_000, "h2")
        Utils.savePrefs(context, "DATA-HISTORY", Gson().toJson(listOf(newer, older)))
        val view = ScreenHistoryViewModel()
        view.initialize(context, viewMain())
        assertEquals(listOf("h2", "h1"), view.listHistoryData.map { it.uuid })
        assertEquals("2↓ History", view.titleServers)

        // Search is trimmed and case-insensitive over cc, description, endpoint, hostname and
        // location (not speed); spaces only show all.
        for ((query, expected) in listOf("  JAKARTA " to listOf("h1"), "vpn100002" to listOf("h2"), "127.0.0.11" to listOf("h1"),
                "se02.servers" to listOf("h2"), "ID" to listOf("h2", "h1"), "40/100" to listOf(), "   " to listOf("h2", "h1"))) {
            view.onSearchTextChanged(query)
            assertEquals(query, expected, view.listHistoryData.map { it.uuid })
            assertEquals("${expected.size}↓ History", view.titleServers)
        }
        view.clearSearchText()

        // Sort by old / new; a search afterwards rebuilds the stored order.
        view.sortByTime("ON")
        assertEquals(listOf("h1", "h2"), view.listHistoryData.map { it.uuid })
        view.sortByTime("NO")
        assertEquals(listOf("h2", "h1"), view.listHistoryData.map { it.uuid })

        // Reselect saves the entry's server; an entry hidden by the search cannot be picked.
        Utils.savePrefs(context, "SELECT-SERVER", "")
        view.onSearchTextChanged("jakarta")
        view.selectServer(context, "h2")
        idleUntil { true }
        assertEquals("", Utils.loadPrefs(context, "SELECT-SERVER"))
        assertFalse(view.popBackStack)
        view.selectServer(context, "h1")
        idleUntil { view.popBackStack }
        assertEquals(id01, Gson().fromJson(Utils.loadPrefs(context, "SELECT-SERVER"), ListServersData::class.java))

        // Stored text that is not a list reads as empty.
        Utils.savePrefs(context, "DATA-HISTORY", "{broken")
        val broken = ScreenHistoryViewModel()
        broken.initialize(context, viewMain())
        assertEquals("0↓ History", broken.titleServers)
    }

    @Test
    fun customAddAndListRules() {
        val view = ScreenCustomViewModel()
        view.initialize(context)
        assertEquals("0↓ Custom", view.titleServers)

        // An empty port is refused with the toast, nothing stored.
        view.confirmAddServer(context, "127.0.0.2", true, "")
        idleUntil { view.localDialogData != null }
        assertEquals("Please fill all fields!", view.localDialogData?.message)
        assertEquals("", Utils.loadPrefs(context, "DATA-CUSTOM"))

        // A name resolves to its IPv4 address; the text is trimmed and kept upper-cased as the hostname.
        view.confirmAddServer(context, " LocalHost ", true, "8443")
        idleUntil { view.listCustomData.size == 1 }
        // Brackets are stripped: an IPv6 literal is stored as "[..]" with its address as endpoint, UDP here.
        view.confirmAddServer(context, "[::1]", false, "1194")
        idleUntil { view.listCustomData.size == 2 }
        val (v6, host) = view.listCustomData.map { it.server }
        assertEquals(listOf("[::1]", "::1", "::1", "", "1194", ""), listOf(v6.hostname, v6.endpoint, v6.ipv6, v6.description, v6.uport, v6.tport))
        assertTrue(v6.udp && !v6.tcp)
        assertEquals(listOf("LOCALHOST", "127.0.0.1", "127.0.0.1", "8443", "Custom"), listOf(host.hostname, host.endpoint, host.description, host.tport, host.cc))
        assertTrue(host.tcp && !host.udp)
        assertEquals("2↓ Custom", view.titleServers)

        // Search: trimmed, case-insensitive over the listed fields.
        view.onSearchTextChanged(" localhost ")
        assertEquals(listOf(host), view.listCustomData.map { it.server })
        assertEquals("1↓ Custom", view.titleServers)
        view.clearSearchText()

        // Deleting an unknown id changes nothing; a known one is removed from the list and prefs.
        val stored = Utils.loadPrefs(context, "DATA-CUSTOM")
        view.deleteServer(context, "no-such-id")
        assertEquals(stored, Utils.loadPrefs(context, "DATA-CUSTOM"))
        view.deleteServer(context, view.listCustomData.first().uuid)
        assertEquals(listOf(host), view.listCustomData.map { it.server })
        assertFalse(Utils.loadPrefs(context, "DATA-CUSTOM").contains("::1"))

        // A new view model reads what was stored.
        val again = ScreenCustomViewModel()
        again.initialize(context)
        assertEquals(listOf("LOCALHOST"), again.listCustomData.map { it.server.hostname })
    }
}
