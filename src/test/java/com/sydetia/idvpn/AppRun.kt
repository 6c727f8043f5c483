package com.sydetia.idvpn

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydetia.idvpn.stub.ApiServer
import org.robolectric.shadows.ShadowVpnService

/**
 * Runs the app as its host would: the API stand-in on 127.0.0.1 with DATA-WORKERS pointed at it, the
 * VPN allowed as a user would, then ActivityMain launched and driven through [ui].
 */
class AppRun : AutoCloseable {
    val api = ApiServer().start()
    val context: Context = ApplicationProvider.getApplicationContext()
    val ui = ComposeProbe()
    var scenario: ActivityScenario<ActivityMain>? = null

    init {
        Utils.savePrefs(context, "DATA-WORKERS", api.url)
        ShadowVpnService.setPrepareResult(null)
    }

    fun prefs(key: String) = Utils.loadPrefs(context, key)

    fun launch(): AppRun {
        scenario = ActivityScenario.launch(ActivityMain::class.java)
        ui.idle()
        return this
    }

    /** Loading done: the servers list shows. */
    fun toServers(): AppRun {
        launch()
        ui.waitFor("Servers")
        return this
    }

    override fun close() {
        scenario?.close()
        api.stop()
    }
}
