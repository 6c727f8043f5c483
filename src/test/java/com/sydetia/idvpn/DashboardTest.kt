package com.sydetia.idvpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sydetia.idvpn.stub.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

/** Keeps the last tunnel that V2RayVpnService set up, so its routes can be read. */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation
    fun establish(): ParcelFileDescriptor? { last = real; return null }

    companion object { var last: VpnService.Builder? = null }
}

/** Issue 7: the dashboard's connect and disconnect through each tunnel, its options and its menu. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp", shadows = [ShadowTunnelBuilder::class]) // the whole dashboard (options included) on one screen
class DashboardTest {
    private var v2ray: ServiceController<V2RayVpnService>? = null
    private val serviceStarts = mutableListOf<Intent>()

    /**
     * The host's part: Robolectric only records startService; the system would run V2RayVpnService,
     * one start at a time, a start that stops the service (stopSelf) done before the next comes.
     */
    private fun AppRun.hostRunsServices() {
        val app = shadowOf(context as Application)
        while (true) {
            val intent = app.nextStartedService ?: break
            serviceStarts += intent
            v2ray?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); v2ray = null }
            val service = v2ray ?: Robolectric.buildService(V2RayVpnService::class.java, intent).create().also { v2ray = it }
            service.withIntent(intent).startCommand(0, serviceStarts.size)
            while (service.get().closing) Thread.sleep(10)
        }
    }

    /** Runs the app (and the host's services) until [done]: up to [ms] of its clock and at least [ms] of real time. */
    private fun AppRun.until(what: String, ms: Long = 20000, done: () -> Boolean) {
        var left = ms
        val realUntil = System.currentTimeMillis() + ms
        while ((left > 0 || System.currentTimeMillis() < realUntil) && !done()) { hostRunsServices(); ui.runFor(100); left -= 100 }
        assertTrue("$what; texts on screen: ${ui.texts()}", done())
    }

    /** An API stand-in answering from the stock data changed by [edit] takes the place of run.api. */
    private fun AppRun.apiWith(edit: JsonObject.() -> Unit): Pair<ApiServer, File> {
        api.stop()
        val data = JsonParser.parseString(File(ApiServer.DATA_FILE).readText()).asJsonObject.apply(edit)
        val file = File.createTempFile("api-data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        val server = ApiServer(file).start()
        Utils.savePrefs(context, "DATA-WORKERS", server.url)
        return server to file
    }

    /** Connect, the confirm dialog's "Connect (ads)" (the button waits 5 s after a tap). */
    private fun AppRun.tapConnect() { ui.runFor(5500); ui.click("Connect"); ui.click("Connect (ads)") }

    private fun AppRun.connect() {
        tapConnect()
        until("not connected") { ui.shown("Status: Connected") }
        ui.assertTextShown("Disconnect")
    }

    private fun AppRun.disconnect() {
        ui.runFor(5500)
        ui.click("Disconnect")
        ui.assertTextShown("Do you want to disconnect VPN?")
        ui.click("Disconnect") // the dialog's
        until("not disconnected") { ui.shown("Status: Disconnected") && ui.shown("Connect") }
        ui.runFor(1000)
    }

    private fun ApiServer.lastProto(count: Int): String {
        var tries = 100
        while (requests.count { "note=CONNECT" in it } < count && tries-- > 0) Thread.sleep(50)
        return requests.filter { "note=CONNECT" in it }.also { assertEquals(count, it.size) }.last().substringAfter("vpnproto=")
    }

    private fun AppRun.history() = JsonParser.parseString(prefs("DATA-HISTORY")).asJsonArray

    /** An option row: its label and switch are one toggleable node. */
    private fun ComposeProbe.option(label: String): SemanticsNode {
        idle()
        return nodes().lastOrNull { n -> SemanticsProperties.ToggleableState in n.config &&
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == label } }
            ?: throw AssertionError("no option '$label'; texts on screen: ${texts()}")
    }
    private fun ComposeProbe.isOn(label: String) = option(label).config[SemanticsProperties.ToggleableState] == ToggleableState.On
    private fun ComposeProbe.set(label: String, on: Boolean) { if (isOn(label) != on) click(label); runFor(200) }

    /** The OpenVPN port dialog: the dropdown (showing [from]), then [to], then Save. */
    private fun ComposeProbe.port(from: String, to: String) {
        click("Change"); click(from); click(to); click("Save")
        assertTextShown("OpenVPN port: $to")
    }


    private fun AppRun.activity(): Activity { lateinit var a: Activity; scenario!!.onActivity { a = it }; return a }
    private fun AppRun.back() { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; ui.runFor(1500) }

    @Test
    fun connectsByV2RaySstpAndOpenVpnTcpUdpSavingHistoryAndDisconnects() {
        AppRun().use { run ->
            val ui = run.toDashboard().ui
            listOf("ID01.SERVERS.EXAMPLE", "Status: Disconnected").forEach(ui::assertTextShown)

            // V2Ray (on by default): the template filled for the server runs in V2RayVpnService,
            // with the MTU, DNS and bypass options.
            listOf("Custom MTU", "DNS resolver", "Remote DNS", "Bypass private").forEach { ui.set(it, true) }
            run.connect()
            assertEquals("V2RayEx TCP:443 1", run.api.lastProto(1))
            val start = serviceStarts.first { it.action == ACTION_V2RAY_VPN_CONNECT }
            assertEquals(1280, start.getIntExtra("MTU", 0))
            val resolvers = listOf("1.1.1.1", "8.8.8.8", "2606:4700:4700::1111", "2001:4860:4860::8888")
            assertEquals(resolvers, start.getStringArrayExtra("DNS")!!.toList())
            val config = start.getStringExtra("CONFIG")!!
            listOf("\"address\":\"127.0.0.11\"", "\"serverName\":\"ID01.SERVERS.EXAMPLE\"", run.prefs("DATA-V2RAYUUID1"))
                .forEach { assertTrue(config, it in config) }
            // Remote DNS: the core resolves with the saved resolvers; bypass private: 0/8, 100.64/10 and
            // the LAN blocks stay out of the tunnel, as do IPv6's non-global ones.
            assertEquals(resolvers.toString(), JsonParser.parseString(config).asJsonObject["dns"].asJsonObject["servers"].asJsonArray.map { it.asString }.toString())
            val routes = ShadowTunnelBuilder.last!!.routes().map { it.destination.toString() }
            assertTrue(routes.toString(), listOf("1.0.0.0/8", "100.0.0.0/10", "100.128.0.0/9", "11.0.0.0/8", "2000:0:0:0:0:0:0:0/3").all { it in routes } && "0.0.0.0/0" !in routes)
            assertTrue(run.history().single().toString().contains("ID01.SERVERS.EXAMPLE"))
            run.disconnect()
            run.until("V2Ray tunnel not closed") { shadowOf(v2ray!!.get()).isStoppedBySelf }

            // MS-SSTP.
            ui.set("V2Ray", false); ui.set("MS-SSTP", true)
            run.connect()
            assertEquals("MS-SSTP TCP:1194", run.api.lastProto(2))
            assertEquals("ID01.SERVERS.EXAMPLE", engine.sstp.SstpApi.host)
            assertEquals(1280, engine.sstp.SstpApi.mtu)
            run.disconnect()
            assertEquals("", engine.sstp.SstpApi.host)

            // OpenVPN over TCP, then UDP: the port choice is saved and fills the GP config.
            ui.set("MS-SSTP", false)
            ui.port("UDP:443", "TCP:1194")
            assertEquals("TCP:1194", run.prefs("SELECT-PORT"))
            run.connect()
            assertEquals("OpenVPN TCP:1194", run.api.lastProto(3))
            var ovpn = de.blinkt.openvpn.OpenVpnApi.config
            assertTrue(ovpn, "proto tcp" in ovpn && "remote 127.0.0.11 1194" in ovpn && "tun-mtu 1280" in ovpn)
            run.disconnect()
            ui.port("TCP:1194", "UDP:443")
            run.connect()
            assertEquals("OpenVPN UDP:443", run.api.lastProto(4))
            ovpn = de.blinkt.openvpn.OpenVpnApi.config
            assertTrue(ovpn, "proto udp" in ovpn && "remote 127.0.0.11 443" in ovpn)
            run.disconnect()
            assertEquals(4, run.history().size())
        }
    }

    /** Another server chosen while a tunnel runs: its Connect closes that tunnel and runs the new one. */
    @Test
    fun connectingToAnotherServerReplacesTheRunningTunnel() {
        AppRun().use { run ->
            val ui = run.toDashboard().ui
            run.connect()
            run.openFromMenu("Servers")
            run.toDashboard("ID02.SERVERS.EXAMPLE")
            ui.assertTextShown("Status: Disconnected")
            run.connect()
            val config = serviceStarts.last { it.action == ACTION_V2RAY_VPN_CONNECT }.getStringExtra("CONFIG")!!
            assertTrue(config, "\"serverName\":\"ID02.SERVERS.EXAMPLE\"" in config)
            assertTrue(v2ray!!.get().controller!!.isRunning)
            run.disconnect()
            run.until("V2Ray tunnel not closed") { shadowOf(v2ray!!.get()).isStoppedBySelf }
        }
    }

    @Test
    fun connectLogRepliesMessageFalseUpdateInvalid() {
        AppRun().use { run ->
            val (api, file) = run.apiWith { addProperty("CONNECT", "MESSAGE-Maintenance tonight") }
            try {
                val ui = run.toDashboard().ui
                // MESSAGE-: shown without the marker; the VPN keeps running (no bypass option: all routed).
                run.connect()
                assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), ShadowTunnelBuilder.last!!.routes().map { it.destination.toString() })
                ui.waitFor("Maintenance tonight"); ui.click("Understood"); ui.runFor(2000)
                ui.assertTextShown("Status: Connected")
                run.disconnect()

                // FALSE (over MS-SSTP, whose engine answers at once): the VPN is stopped.
                fun reply(text: String) = file.writeText(JsonParser.parseString(file.readText()).asJsonObject
                    .apply { addProperty("CONNECT", text) }.toString())
                reply("FALSE")
                ui.set("V2Ray", false); ui.set("MS-SSTP", true)
                run.tapConnect()
                run.until("FALSE did not stop") { api.requests.count { "note=CONNECT" in it } == 2 && ui.shown("Status: Disconnected") }
                ui.runFor(3000)
                ui.assertTextShown("Status: Disconnected")
                assertEquals("", engine.sstp.SstpApi.host)

                // UPDATE: stopped, then the store link offered.
                reply("UPDATE")
                run.tapConnect()
                ui.waitFor("New version avaiable")
                ui.assertTextShown("Status: Disconnected")
                ui.click("Check")
                val store = shadowOf(run.context as Application).nextStartedActivity
                assertEquals("https://play.google.com/store/apps/details?id=${run.context.packageName}", store.dataString)

                // INVALID: stopped, the install marked invalid and the app closed.
                reply("INVALID")
                run.tapConnect()
                val activity = run.activity()
                run.until("INVALID did not close") { activity.isFinishing }
                assertEquals("1", run.prefs("DATA-INVALID"))
                assertEquals("", engine.sstp.SstpApi.host)
            } finally {
                api.stop()
            }
        }
    }

    @Test
    fun timeLimitCountsDownAndItsEndStopsTheVpn() {
        AppRun().use { run ->
            // No ads (a rewarded interstitial on connect would add 900 s): a user without a code gets 3600 s on GP.
            val (api, _) = run.apiWith { getAsJsonObject("config").addProperty("showadmob", "0") }
            Ads.rewardedInter.value = null
            try {
                val ui = run.toDashboard().ui
                run.connect()
                val left = { ui.texts().firstOrNull { it.startsWith("Time left: ") } ?: "" }
                val first = left()
                assertTrue(first, first == "Time left: 01:00:00" || first.startsWith("Time left: 00:59:"))
                run.until("no countdown") { left().startsWith("Time left: 00:59:") && left() < first }
                // The same loop pings the server every 5 s (its history starts with a 999 placeholder).
                run.until("no ping") { ui.texts().any { it.startsWith("Latency: 999ms") } }

                // An hour later the countdown's end stops the VPN.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(3600))
                run.until("expiry did not stop") { ui.shown("Status: Disconnected") && ui.shown("Connect") && left().isEmpty() }
            } finally {
                api.stop()
            }
        }
    }

    @Test
    fun connectWithNoServerChosenOpensTheServersList() {
        AppRun().use { run ->
            val ui = run.launch().ui
            ui.waitFor("6↓")
            ui.click("Menu"); ui.click("Dashboard")
            ui.waitFor("No server selected"); ui.runFor(1500)
            ui.click("Connect")
            ui.runFor(1500)
            ui.waitFor("6↓")
            ui.assertTextNotShown("Dashboard")
            // The loading screen's forceStopVpn is the only start: no tunnel was asked for.
            assertTrue(shadowOf(run.context as Application).allStartedServices.none { it.action == ACTION_V2RAY_VPN_CONNECT })
        }
    }

    @Test
    fun optionRulesAndTheGatesBeforeTheTunnel() {
        AppRun().use { run ->
            val ui = run.toDashboard().ui
            // IPv4 server: Cloudflare and the IP-family options cannot stay on (dualstackIpv4Reset).
            listOf("Cloudflare", "IPv4 only", "IPv6 only").forEach { ui.set(it, true); assertFalse(it, ui.isOn(it)) }
            ui.set("Remote DNS", true)
            assertTrue(ui.isOn("Remote DNS") && ui.isOn("V2Ray"))

            // The VPN permission comes first: the system screen, then (allowed) the confirm dialog.
            ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
            ui.click("Connect")
            ui.assertTextNotShown("Connect (ads)")
            val asked = shadowOf(run.activity()).nextStartedActivityForResult
            assertNotNull(asked)
            ShadowVpnService.setPrepareResult(null)
            shadowOf(run.activity()).receiveResult(asked.intent, Activity.RESULT_OK, null)
            ui.waitFor("Connect (ads)")
            ui.click("Cancel")

            // A GDPR user without consent gets the consent notice instead of the confirm dialog.
            val tcf = run.context.getSharedPreferences(run.context.packageName + "_preferences", 0)
            tcf.edit().putInt("IABTCF_gdprApplies", 1).commit()
            ui.runFor(5500)
            ui.click("Connect")
            ui.assertTextShown("GDPR")
            ui.assertTextNotShown("Connect (ads)")
            ui.click("Cancel")
            tcf.edit().remove("IABTCF_gdprApplies").commit()
            ui.assertTextShown("Status: Disconnected")

            // IPv6 server under V2Ray: IPv4 only is forced on (dualstackIpv6Ipv4Only), free again without V2Ray.
            run.openFromMenu("Servers")
            run.toDashboard("ID02.SERVERS.EXAMPLE")
            assertTrue(ui.isOn("IPv4 only"))
            ui.set("IPv4 only", false)
            assertTrue(ui.isOn("IPv4 only"))
            ui.set("V2Ray", false); ui.set("IPv4 only", false)
            assertFalse(ui.isOn("IPv4 only"))

            // SE server: the GP-only options are cleared (ScreenDashboardTypeReset); OpenVPN on its TCP port.
            run.openFromMenu("Servers")
            run.toDashboard("[T] SE02.SERVERS.EXAMPLE:995")
            listOf("V2Ray", "Cloudflare", "IPv4 only", "Remote DNS").forEach { ui.set(it, true); assertFalse(it, ui.isOn(it)) }
            run.connect()
            assertEquals("OpenVPN TCP:995", run.api.lastProto(1))
            val ovpn = de.blinkt.openvpn.OpenVpnApi.config
            assertTrue(ovpn, "proto tcp" in ovpn && "remote 127.0.0.22 995" in ovpn)
            run.disconnect()
        }
    }

    @Test
    fun menuRoutesAndExitAsksFirst() {
        AppRun().use { run ->
            val ui = run.toDashboard().ui
            listOf("History" to "0↓ History", "Custom" to "0↓ Custom", "About" to "Current version: 1.0.62 Stable").forEach { (item, shows) ->
                run.openFromMenu(item)
                ui.waitFor(shows)
                run.back(); ui.waitFor("Dashboard")
            }
            run.openFromMenu("App filter")
            run.until("no app filter") { ui.texts().any { it.endsWith(" Apps") } }
            run.back(); ui.waitFor("Dashboard")
            // Servers replaces the dashboard (the stack cleared); its menu leads back.
            run.openFromMenu("Servers")
            ui.waitFor("6↓")
            run.openFromMenu("Dashboard")
            ui.waitFor("Dashboard")

            // Exit asks first: Cancel keeps the app; Agree (here from Back) closes it a moment later.
            run.openFromMenu("Exit")
            ui.assertTextShown("Do you want to exit application?")
            ui.click("Cancel"); ui.runFor(1500)
            assertFalse(run.activity().isFinishing)
            run.back()
            ui.assertTextShown("Do you want to exit application?")
            ui.click("Agree")
            assertFalse(run.activity().isFinishing)
            assertTrue(run.prefs("DATA-UNIXTIME").isNotEmpty())
            val activity = run.activity()
            run.until("exit did not close") { activity.isFinishing }
        }
    }
}
