package com.sydetia.idvpn

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @Test
    fun activityMainOpensOnLoadingAndStaysWithoutAReply() {
        AppRun().use { run ->
            run.api.stop()
            run.launch()
            run.ui.assertTextShown("INDONESIA")
            run.ui.assertTextShown("VPN PROXY EXTREME")
            // The loading texts must survive this wait because no reply can arrive to move the app
            // on.
            run.ui.runFor(5000)
            run.ui.assertTextShown("VPN PROXY EXTREME")
        }
    }
}
