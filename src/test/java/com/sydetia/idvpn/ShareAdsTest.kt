package com.sydetia.idvpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sydetia.idvpn.stub.ApiServer
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Ads is a process-wide object: every slot empty, every show flag up, as at a fresh start. */
internal fun resetAdSlots() {
    @Suppress("UNCHECKED_CAST")
    listOf(Ads.bannerB, Ads.bannerIsB, Ads.nativeA, Ads.nativeIs, Ads.interA, Ads.interIsA, Ads.interB, Ads.interIsB,
        Ads.rewarded, Ads.rewardedIs, Ads.rewardedInter).forEach { (it as MutableStateFlow<Any?>).value = null }
    listOf(Ads.bannerBLoading, Ads.bannerIsBLoading, Ads.nativeALoading, Ads.nativeIsLoading).forEach { it.value = false }
    listOf(Ads.showInterA, Ads.showInterB, Ads.showRewarded, Ads.showRewardedInter).forEach { it.value = true }
}

/** Each of [slots] holds an ad ([filled]) or is empty. */
internal fun assertFilled(filled: Boolean, slots: List<MutableStateFlow<*>>) =
    assertEquals(slots.map { filled }, slots.map { it.value != null })

/** Runs the app until each of [slots] holds an ad (the screens' loaders start on an IO coroutine), at most 10 s of its clock and of real time. */
internal fun ComposeProbe.waitFilled(vararg slots: MutableStateFlow<*>) {
    val until = System.currentTimeMillis() + 10000
    var left = 10000
    while ((left > 0 || System.currentTimeMillis() < until) && slots.any { it.value == null }) { runFor(100); left -= 100 }
}

/** As a user would: loading, the servers list, tap [row], [select] in its dialog, then the dashboard. */
internal fun AppRun.openDashboardWith(row: String = "ID01.SERVERS.EXAMPLE", select: String = "Select (ads)"): AppRun {
    launch()
    return pickServer(row, select)
}

/** From the servers list (all rows on a tall screen): tap [row], [select] in its dialog, then the dashboard. */
internal fun AppRun.pickServer(row: String = "ID01.SERVERS.EXAMPLE", select: String = "Select (ads)"): AppRun {
    ui.waitFor("6↓")
    ui.runFor(1500)
    ui.click(row)
    ui.click(select)
    ui.waitFor("Connect")
    ui.runFor(1500)
    return this
}

/** The countdown under the connect button, in seconds ("Unlimited" gives -1). */
internal fun ComposeProbe.timeLeft(): Long {
    idle()
    val text = texts().firstOrNull { it.startsWith("Time left: ") }?.removePrefix("Time left: ")
        ?: throw AssertionError("no time left shown; texts on screen: ${texts()}")
    if (text == "Unlimited") return -1
    return text.split(":").map { it.toLong() }.let { (h, m, s) -> h * 3600 + m * 60 + s }
}

/** The stock API data changed by [edit], served by another stand-in in place of run.api. */
internal fun AppRun.serveEdited(edit: (JsonObject) -> Unit): ApiServer {
    val data = JsonParser.parseString(File(ApiServer.DATA_FILE).readText()).asJsonObject.also(edit)
    val file = File.createTempFile("api-data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
    api.stop()
    return ApiServer(file).start().also { Utils.savePrefs(context, "DATA-WORKERS", it.url) }
}

/** Jobs 6 and 8 (issues 5 and 8): share mode, rewarded ads and the zero-ads rule on the dashboard. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class ShareAdsTest {

    private fun v2rayStarts(run: AppRun): List<Intent> {
        val app = shadowOf(run.context as Application)
        return generateSequence { app.nextStartedService }.toList()
            .filter { it.component?.className == V2RayVpnService::class.java.name && it.action == ACTION_V2RAY_VPN_CONNECT }
    }

    /** Share mode: XTLS edited and its empty keys generated, then sharing HTTP, SOCKS5 and XTLS publicly. */
    @Test
    fun shareModeEditsXtlsThenSharesTheEnabledProtocolsWithNoTimeLimit() {
        AppRun().use { run ->
            val ui = run.openDashboardWith().ui
            ui.click("Share mode")

            // XTLS's editor opens with a generated UUID and key pair; the port typed and the public key
            // cleared are saved as edited (the six fields: port, UUID, private, public, short ids, SNI).
            ui.click("Edit XTLS")
            ui.assertTextShown("XTLS config")
            val priv = run.prefs("DATA-SHARE-XTLS-PRIVATEKEY")
            assertTrue(priv.isNotEmpty() && run.prefs("DATA-SHARE-XTLS-PUBLICKEY").isNotEmpty())
            val fields = ui.nodes().count { it.config.contains(SemanticsActions.SetText) }
            ui.type("9443", fields - 6)
            ui.type("", fields - 3)
            ui.click("Save")
            ui.assertTextNotShown("XTLS config")
            assertEquals("9443", run.prefs("DATA-SHARE-XTLS-PORT"))
            assertEquals(priv, run.prefs("DATA-SHARE-XTLS-PRIVATEKEY"))
            assertEquals("", run.prefs("DATA-SHARE-XTLS-PUBLICKEY"))

            // Opened again with one key empty, both keys are generated anew as one pair.
            ui.click("Edit XTLS")
            val pub = run.prefs("DATA-SHARE-XTLS-PUBLICKEY")
            assertTrue(pub.isNotEmpty())
            assertNotEquals(priv, run.prefs("DATA-SHARE-XTLS-PRIVATEKEY"))
            ui.click("Cancel")

            // HTTP, SOCKS5 and XTLS on, public, start: V2Ray gets the template's inbound and the three built ones.
            listOf("HTTP", "SOCKS5", "XTLS", "Public", "Start sharing").forEach { ui.click(it) }
            ui.runFor(1500)
            val config = JSONObject(v2rayStarts(run).single().getStringExtra("CONFIG")!!)
            val inbounds = config.getJSONArray("inbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            assertEquals(listOf("socks" to 10808, "http" to 8080, "socks" to 1080, "vless" to 9443),
                inbounds.map { it.getString("protocol") to it.getInt("port") })
            val reality = inbounds[3].getJSONObject("streamSettings").getJSONObject("realitySettings")
            assertEquals(run.prefs("DATA-SHARE-XTLS-PRIVATEKEY"), reality.getString("privateKey"))
            assertEquals(pub, run.prefs("DATA-SHARE-XTLS-PUBLICKEY"))
            assertEquals(-1L, ui.timeLeft())
            ui.runFor(2000)
            assertEquals(-1L, ui.timeLeft())

            // Public: the config is published with the XTLS public key.
            repeat(50) { if (run.api.requests.none { "note=PUBLISH" in it }) ui.runFor(100) }
            val publish = run.api.requests.single { "note=PUBLISH" in it }
            assertTrue(publish, publish.startsWith("magicnum=7&") && publish.endsWith("•$pub") && "\"port\":9443" in publish)
        }
    }

    @Test
    fun shareBuildRules() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val model = ScreenDashboardViewModel()
        fun build(protocol: String, port: String = "2000", user: String = "", pass: String = "", method: String = "",
                  priv: String = "", pub: String = "", uuid: String = "", sid: String = "", sni: String = "") =
            model.shareBuild(context, protocol, port, user, pass, method, priv, pub, uuid, sid, sni)
        fun settings(json: String) = JSONObject(json).getJSONObject("settings")

        // SOCKS5 and HTTP take a user only with a password too; without, SOCKS5 runs open with UDP.
        assertEquals("""{"auth":"password","users":[{"user":"u","pass":"p"}]}""", settings(build("SOCKS5", user = "u", pass = "p")).toString())
        assertEquals("""{"auth":"noauth","udp":true}""", settings(build("SOCKS5", user = "u")).toString())
        assertEquals("""{"users":[{"user":"u","pass":"p"}]}""", settings(build("HTTP", user = "u", pass = "p")).toString())
        assertEquals("""{"allowTransparent":false}""", settings(build("HTTP", pass = "p")).toString())
        // A port that is not a number gives 1080, whatever the protocol.
        assertEquals(2000, JSONObject(build("HTTP")).getInt("port"))
        assertEquals(1080, JSONObject(build("HTTP", port = "80a")).getInt("port"))
        assertEquals(1080, JSONObject(build("Shadowsocks", port = "")).getInt("port"))

        // Shadowsocks: aes-256-gcm and a six-digit password when empty, a 2022 method gets a key of
        // its size; what was used is saved. A given password stays.
        val ss = settings(build("Shadowsocks"))
        assertEquals("aes-256-gcm", ss.getString("method"))
        assertTrue(ss.getString("password").matches(Regex("\\d{6}")))
        assertEquals(ss.getString("password"), Utils.loadPrefs(context, "DATA-SHARE-Shadowsocks-PASS"))
        val ss2022 = settings(build("Shadowsocks", method = "2022-blake3-aes-128-gcm"))
        assertEquals(16, Base64.decode(ss2022.getString("password"), Base64.DEFAULT).size)
        assertEquals("2022-blake3-aes-128-gcm", Utils.loadPrefs(context, "DATA-SHARE-Shadowsocks-METHOD"))
        assertEquals("secret", settings(build("Shadowsocks", pass = "secret", method = "chacha20-poly1305")).getString("password"))

        // XTLS: given values stay; empty ones are generated (SNI falls back to www.microsoft.com,
        // also the reality dest) and all are saved.
        val given = JSONObject(build("XTLS", priv = "PRIV", pub = "PUB", uuid = "U-1", sid = "abcd", sni = "sni.example"))
        val reality = given.getJSONObject("streamSettings").getJSONObject("realitySettings")
        assertEquals(listOf("PRIV", "abcd", "sni.example:443"),
            listOf(reality.getString("privateKey"), reality.getJSONArray("shortIds").getString(0), reality.getString("dest")))
        assertEquals("U-1", given.getJSONObject("settings").getJSONArray("clients").getJSONObject(0).getString("id"))
        assertEquals("PUB", Utils.loadPrefs(context, "DATA-SHARE-XTLS-PUBLICKEY"))
        val generated = JSONObject(build("XTLS")).getJSONObject("streamSettings").getJSONObject("realitySettings")
        assertEquals("www.microsoft.com:443", generated.getString("dest"))
        assertEquals(generated.getString("privateKey"), Utils.loadPrefs(context, "DATA-SHARE-XTLS-PRIVATEKEY"))
        assertTrue(Utils.isValidUUID(Utils.loadPrefs(context, "DATA-SHARE-XTLS-UUID")))
        assertTrue(Utils.loadPrefs(context, "DATA-SHARE-XTLS-SHORTIDS").matches(Regex("[0-9a-f]{16}")))
        assertNotEquals("PUB", Utils.loadPrefs(context, "DATA-SHARE-XTLS-PUBLICKEY"))
        // One key without the other: both are generated, as one pair.
        build("XTLS", priv = "PRIV")
        assertNotEquals("PRIV", Utils.loadPrefs(context, "DATA-SHARE-XTLS-PRIVATEKEY"))

        // Any other protocol builds nothing.
        assertEquals("", build("VMESS"))
    }

    /** A user with ads (the stock API turns AdMob on): the loaders fill, the rewarded ad boosts, the rewarded interstitial adds 900 s. */
    @Test
    fun rewardedAdBoostsSpeedAndConnectGivesTheGpLimitPlusTheRewardedInterTime() {
        resetAdSlots()
        AppRun().use { run ->
            run.launch()
            run.ui.waitFor("6↓")
            run.ui.runFor(1500)
            // The servers screen's loaders filled AdMob's slots, none of Unity's.
            run.ui.waitFilled(Ads.bannerB, Ads.interB, Ads.rewardedInter)
            assertFilled(true, listOf(Ads.bannerB, Ads.interB, Ads.rewardedInter))
            assertFilled(false, listOf(Ads.bannerIsB, Ads.nativeIs, Ads.interIsA, Ads.interIsB, Ads.rewardedIs))

            // Select (ads) showed the interstitial; the dashboard loads it again, and the rewarded ad.
            val ui = run.pickServer().ui
            ui.waitFilled(Ads.interB, Ads.rewarded)
            assertFilled(true, listOf(Ads.interB, Ads.rewarded))
            ui.click("Connect")
            ui.assertTextShown("Rewarded Inter ads will help you increase VPN time (15 mins).")
            ui.click("300% VPN speed?")
            ui.assertTextShown("Rewarded ads")
            ui.click("Watch")
            ui.assertTextShown("300% VPN speed: on")
            assertNull(Ads.rewarded.value)
            assertTrue(Ads.showRewarded.value)

            // The next connect shows the boosted label and no longer offers the option; GP gives
            // 3600 s and the rewarded interstitial shown on connect adds 900.
            ui.click("Connect")
            ui.assertTextNotShown("300% VPN speed?")
            ui.click("Connect (ads) (300%)")
            assertTrue(ui.timeLeft() in 4490..4500)
            assertNull(Ads.rewardedInter.value)
        }
    }

    /** No ad network on: nothing loads, the rewarded option answers with its toast, GP gives 3600 s. */
    @Test
    fun withNoRewardedAdTheToastShowsAndConnectGivesTheGpLimit() {
        resetAdSlots()
        AppRun().use { run ->
            val api = run.serveEdited { it.getAsJsonObject("config").addProperty("showadmob", "0") }
            try {
                val ui = run.openDashboardWith().ui
                assertEquals("0", run.prefs("DATA-SHOWADMOB"))
                assertNull(Ads.rewarded.value)
                ui.click("Connect")
                ui.click("300% VPN speed?")
                ui.click("Watch")
                ui.waitFor("Currently, no rewarded ads are available! Please try again later.")
                ui.assertTextNotShown("300% VPN speed: on")
                ui.runFor(3500)
                ui.click("Connect")
                ui.click("Connect (ads)")
                assertTrue(ui.timeLeft() in 3590..3600)
            } finally { api.stop() }
        }
    }

    /** A zero-ads user (order id and DATA-ZEROADS held): only the rewarded ad loads, no "(ads)", no time limit. */
    @Test
    fun zeroAdsUserGetsUnlimitedTimeAndOnlyTheRewardedAd() {
        resetAdSlots()
        AppRun().use { run ->
            Utils.savePrefs(run.context, "DATA-ORDERID", "GPA.0000-0000-0000-00000")
            Utils.savePrefs(run.context, "DATA-ZEROADS", "1")
            val ui = run.openDashboardWith(select = "Select").ui
            ui.waitFilled(Ads.rewarded)
            assertFilled(false, listOf(Ads.bannerB, Ads.nativeA, Ads.interB, Ads.rewardedInter))
            assertNotNull(Ads.rewarded.value)
            ui.click("Connect")
            ui.assertTextShown("Do you want to connect VPN?")
            ui.assertTextNotShown("Connect (ads)")
            ui.click("Connect")
            assertEquals(-1L, ui.timeLeft())
            ui.runFor(2000)
            assertEquals(-1L, ui.timeLeft())
        }
    }

    /** The loading loaders: AdMob wins over Unity; zero-ads needs both an order id and DATA-ZEROADS. */
    @Test
    fun loadersPreferAdMobAndZeroAdsNeedsOrderIdAndFlag() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val admob = listOf(Ads.bannerB, Ads.nativeA, Ads.interB, Ads.rewardedInter)
        val unity = listOf(Ads.bannerIsB, Ads.nativeIs, Ads.interIsA, Ads.interIsB)
        fun load(vararg prefs: Pair<String, String>) {
            resetAdSlots()
            listOf("DATA-SHOWADMOB", "DATA-SHOWUNITY", "DATA-ORDERID", "DATA-ZEROADS").forEach { Utils.savePrefs(activity, it, "") }
            prefs.forEach { (k, v) -> Utils.savePrefs(activity, k, v) }
            ScreenLoadingViewModel().loadAdsCoroutine(activity)
            repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        }

        load("DATA-SHOWADMOB" to "1", "DATA-SHOWUNITY" to "1")
        assertFilled(true, (admob + Ads.rewarded))
        assertFilled(false, (unity + Ads.rewardedIs))

        load("DATA-SHOWUNITY" to "1")
        assertFilled(true, (unity + Ads.rewardedIs))
        assertFilled(false, (admob + Ads.rewarded))

        // Zero-ads: only the rewarded ad of the allowed network.
        load("DATA-SHOWADMOB" to "1", "DATA-ORDERID" to "GPA.1", "DATA-ZEROADS" to "1")
        assertFilled(false, (admob + unity))
        assertNotNull(Ads.rewarded.value)
        load("DATA-SHOWUNITY" to "1", "DATA-ORDERID" to "GPA.1", "DATA-ZEROADS" to "1")
        assertNotNull(Ads.rewardedIs.value)
        assertFilled(false, (admob + unity))

        // An order id alone, or the flag alone, is not zero-ads.
        load("DATA-SHOWADMOB" to "1", "DATA-ORDERID" to "GPA.1")
        assertFilled(true, admob)
        load("DATA-SHOWADMOB" to "1", "DATA-ZEROADS" to "1")
        assertFilled(true, admob)

        // Neither network on: nothing loads.
        load()
        assertFilled(false, (admob + unity + Ads.rewarded + Ads.rewardedIs))
    }
}
