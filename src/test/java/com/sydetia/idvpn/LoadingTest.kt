package com.sydetia.idvpn

import android.app.Activity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.sydetia.idvpn.stub.ApiServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/** Job 2: the loading screen (ScreenLoading, ScreenLoadingViewModel) from ActivityMain, against the API stand-in. */
@RunWith(AndroidJUnit4::class)
class LoadingTest {
    private fun stockData(): JsonObject = JsonParser.parseString(File(ApiServer.DATA_FILE).readText()).asJsonObject

    /** An API stand-in answering from [data] takes the place of run.api; stopped after [block]. */
    private fun AppRun.withApi(data: JsonObject, block: (ApiServer) -> Unit) {
        api.stop()
        val file = File.createTempFile("api-data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        val server = ApiServer(file).start()
        Utils.savePrefs(context, "DATA-WORKERS", server.url)
        try { block(server) } finally { server.stop() }
    }

    /** Launches ActivityMain and hands back the activity, to see whether it finishes. */
    private fun AppRun.start(): Activity {
        launch()
        lateinit var activity: Activity
        scenario!!.onActivity { activity = it }
        return activity
    }

    /** Runs the app until [done]: up to [ms] of its clock and at least [ms] of real time. */
    private fun AppRun.until(ms: Long = 20000, done: () -> Boolean) {
        var left = ms
        val realUntil = System.currentTimeMillis() + ms
        while ((left > 0 || System.currentTimeMillis() < realUntil) && !done()) { ui.runFor(100); left -= 100 }
    }

    @Test
    fun newUserLoadsTheApiDataAndReachesServers() {
        AppRun().use { run ->
            run.launch()
            run.ui.assertTextShown("VPN PROXY EXTREME")
            run.ui.waitFor("Menu")
            run.ui.runFor(1500)
            run.ui.assertTextNotShown("VPN PROXY EXTREME")

            // a new id and its MD5, sent with the INITIALIZE request
            val uuid = run.prefs("DATA-UUID")
            assertTrue(uuid, Utils.isValidUUID(uuid))
            assertEquals(Utils.generateMD5(uuid), run.prefs("DATA-HASHED"))
            val init = run.api.requests.single { it.endsWith("&note=INITIALIZE") }
            assertTrue(init, init.startsWith("magicnum=1&") && "&androidid=${Utils.generateMD5(uuid)}&" in init)

            // the reply saved: whole, and field by field
            val config = stockData().getAsJsonObject("config")
            assertEquals(config.toString(), run.prefs("DATA-JSON"))
            assertEquals(config["serversgp"].asString, run.prefs("DATA-SERVERSGP"))
            assertEquals(config["serversse"].asString, run.prefs("DATA-SERVERSSE"))
            assertEquals(config["v2raydfcfg"].asString, run.prefs("DATA-V2RAYDFCFG"))
            assertEquals("id", run.prefs("DATA-CLIENTCC"))
            assertEquals("EXAMPLE NET", run.prefs("DATA-CLIENTASO"))
            for (name in listOf("geoip.dat", "geosite.dat"))
                assertArrayEquals(name, run.context.assets.open(name).use { it.readBytes() }, File(run.context.filesDir, name).readBytes())
            // this start's time, which the next start's 15 s rule reads
            val since = System.currentTimeMillis() / 1000 - run.prefs("DATA-UNIXTIME").toLong()
            assertTrue("$since s", since in 0..14)
        }
    }

    /** Starts that end at loading: too soon after the last one, refused by the server, refused before. */
    @Test
    fun startsThatStop() {
        AppRun().use { run ->
            run.withApi(JsonParser.parseString("""{"config":"INVALID"}""").asJsonObject) { api ->
                // relaunched 5 s after the last start: the wait is shown, then the app closes, asking nothing
                Utils.savePrefs(run.context, "DATA-UNIXTIME", (System.currentTimeMillis() / 1000 - 5).toString())
                var activity = run.start()
                // (the toast leaves after 3 s of real time: its LaunchedEffect delay is not on the looper clock)
                run.until { run.ui.texts().any { it.startsWith("You keep launching app too quickly.") } }
                val toast = run.ui.texts().single { it.startsWith("You keep launching app too quickly.") }
                assertTrue(toast, Regex("Try open app again after (9|10)s!$").containsMatchIn(toast))
                assertFalse(activity.isFinishing)
                run.ui.runFor(3000)
                assertTrue(activity.isFinishing)
                assertTrue(api.requests.toString(), api.requests.isEmpty())
                run.scenario!!.close()

                // a later start with an advertising id: it is the id sent; the server answers "INVALID"
                Utils.savePrefs(run.context, "DATA-UNIXTIME", "")
                val adId = "0f8fad5b-d9cb-469f-a165-70867728950e"
                AdvertisingIdClient.id = adId
                try {
                    activity = run.start()
                    run.until { activity.isFinishing }
                } finally {
                    AdvertisingIdClient.id = null
                }
                assertEquals(adId, run.prefs("DATA-UUID"))
                assertTrue(api.requests.single().contains("&androidid=${Utils.generateMD5(adId)}&"))
                assertTrue(activity.isFinishing)
                assertEquals("Invalid data!", ShadowToast.getTextOfLatestToast())
                assertEquals("1", run.prefs("DATA-INVALID"))
                assertEquals("", run.prefs("DATA-JSON"))
                run.scenario!!.close()

                // every start after that stays on loading and asks nothing
                activity = run.start()
                run.ui.runFor(5000)
                run.ui.assertTextShown("VPN PROXY EXTREME")
                assertFalse(activity.isFinishing)
                assertEquals(1, api.requests.size)
            }
        }
    }

    /** Replies that hold the screen: one that cannot be read, one with a message for the user. */
    @Test
    fun repliesThatWait() {
        AppRun().use { run ->
            // a reply that is not the API's cipher: nothing saved, the screen stays on loading
            val hits = AtomicInteger()
            val other = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
                createContext("/") { ex ->
                    hits.incrementAndGet()
                    val reply = "not-a-reply".toByteArray()
                    ex.sendResponseHeaders(200, reply.size.toLong())
                    ex.responseBody.use { it.write(reply) }
                }
                start()
            }
            Utils.savePrefs(run.context, "DATA-WORKERS", "http://127.0.0.1:${other.address.port}/api")
            try {
                run.launch()
                run.until { hits.get() > 0 }
                run.ui.runFor(5000)
            } finally {
                other.stop(0)
            }
            assertEquals(1, hits.get())
            run.ui.assertTextShown("VPN PROXY EXTREME")
            assertEquals("", run.prefs("DATA-JSON"))
            val uuid = run.prefs("DATA-UUID")
            run.scenario!!.close()

            // a reply in the API's cipher that is not JSON: the same, and the app lives on
            run.withApi(JsonParser.parseString("""{"config":"maintenance"}""").asJsonObject) { api ->
                run.launch()
                run.until { api.requests.isNotEmpty() }
                run.ui.runFor(3000)
                run.ui.assertTextShown("VPN PROXY EXTREME")
                assertEquals("", run.prefs("DATA-JSON"))
            }
            run.scenario!!.close()

            // a reply with a message (and an order id held): shown first, the data saved only after OK
            val data = stockData().apply { getAsJsonObject("config").addProperty("message", "Maintenance tonight") }
            Utils.savePrefs(run.context, "DATA-ORDERID", "GPA.0000-0000")
            run.withApi(data) { api ->
                run.launch()
                run.ui.waitFor("Understood")
                run.ui.assertTextShown("Maintenance tonight")
                run.ui.runFor(3000)
                assertEquals("", run.prefs("DATA-JSON"))
                run.ui.click("Understood")
                run.ui.waitFor("Menu")
                assertEquals(data["config"].toString(), run.prefs("DATA-JSON"))
                // the stored id is kept; the order is verified and its refusal grants nothing
                assertEquals(uuid, run.prefs("DATA-UUID"))
                assertTrue(api.requests.toString(), api.requests.any { "&note=ORDERID-VERIFY-GPA.0000-0000&" in it })
                assertEquals("", run.prefs("DATA-ORDEREXP"))
            }
        }
    }
}
