package com.sydetia.idvpn

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Loading done (the API reply comes by the real clock): the servers screen shows its "Menu" icon. */
internal fun AppRun.toServersScreen(): AppRun {
    launch()
    ui.until("the servers screen", 60000) { ui.shown("Menu") }
    return this
}

/** As a user: loading, the servers list, tap [row], Select, the dashboard. */
internal fun AppRun.toDashboard(row: String = "ID01.SERVERS.EXAMPLE"): AppRun {
    if (scenario == null) launch()
    ui.waitFor("6↓"); ui.runFor(1500)
    ui.press(row); ui.press("Select (ads)")
    ui.waitFor("Dashboard"); ui.runFor(1500)
    return this
}

/** The screen's menu -> [item], then the route's 1000 ms fade. */
internal fun AppRun.openFromMenu(item: String) {
    ui.press("Menu")
    ui.press(item)
    ui.runFor(1500)
}

/** The number an anti-robot prompt shows in its message. */
internal fun ComposeProbe.secureNum(): String =
    Regex("secure num below: (\\d+)").find(texts().joinToString("\n"))?.groupValues?.get(1)
        ?: throw AssertionError("no secure number; texts on screen: ${texts()}")

/**
 * Runs the app until [cond] holds, up to [realMs] of real time as well: work on Dispatchers.IO and a
 * toast's LaunchedEffect delay go by the real clock, not the looper's.
 */
internal fun ComposeProbe.until(what: String, realMs: Long = 20000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + realMs
    while (!cond() && System.currentTimeMillis() < end) { runFor(100); Thread.sleep(20) }
    if (!cond()) throw AssertionError("$what not reached; texts on screen: ${texts()}")
}

internal fun ComposeProbe.await(label: String) = until("'$label' shown") { shown(label) }

internal fun ComposeProbe.waitGone(label: String) = until("'$label' gone") { !shown(label) }

internal fun ComposeProbe.textStarting(prefix: String): String {
    until("a text starting '$prefix'") { texts().any { it.startsWith(prefix) } }
    return texts().first { it.startsWith(prefix) }
}

/** The first server hostname line on screen (the list order is not fixed). */
internal fun ComposeProbe.anyServer() = texts().first { it.contains(".SERVERS.EXAMPLE") && "→" !in it }

internal fun wrongNum(right: String) = if (right == "123456") "654321" else "123456"

/** Taps a node found by [ComposeProbe.rowControls] (a switch or a bare icon). */
internal fun ComposeProbe.tap(node: SemanticsNode) {
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

internal val SemanticsNode.toggle get() = config.getOrElseNullable(SemanticsProperties.ToggleableState) { null }

/**
 * Job 13, the dialog host: each LocalDialogType opened by the screen or view model that builds it,
 * its title/message shown and its buttons running their callbacks.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp") // tall: the shuffled servers list is composed whole
class DialogHostTest {

    /** About's Console (SELECT) -> GDPR (CONFIRM, neutral -> TOAST) -> Reset -> anti-robot (INPUT). */
    @Test
    fun selectConfirmToastAndTheAntiRobotInputAcceptOnlyTheShownNumber() {
        AppRun().use { run ->
            val ui = run.toDashboard().ui
            Utils.savePrefs(run.context, "DATA-UNIXTIME", "0") // the last start long ago
            run.openFromMenu("About")
            ui.click("Console")
            ui.assertTextShown("Choose an action:")
            ui.assertTextShown("→ Reset GPDR consent")
            ui.click("Close")
            ui.assertTextNotShown("Choose an action:")

            // CONFIRM: title, message; the neutral button's callback toasts, the toast goes by itself.
            ui.click("Console")
            ui.click("→ Reset GPDR consent")
            ui.assertTextShown("GDPR")
            ui.textStarting("We rely on advertising to help fund our apps")
            ui.click("Remove ads?")
            ui.assertTextNotShown("GDPR")
            ui.assertTextShown("Dashboard → Menu → Remove ads!")
            ui.waitGone("Dashboard → Menu → Remove ads!")

            // INPUT (BaseViewModel.antiRobotCheck): a wrong number is refused and nothing is reset.
            ui.click("Console")
            ui.click("→ Reset GPDR consent")
            ui.click("Reset")
            ui.await("Anti robot")
            ui.type(wrongNum(ui.secureNum()))
            ui.click("Verify")
            ui.assertTextShown("Invalid data!")
            ui.assertTextNotShown("Anti robot")
            assertEquals("0", run.prefs("DATA-UNIXTIME"))

            // The right number passes: consent reset, the toast, then the app closes (finishAffinity).
            ui.click("Console")
            ui.click("→ Reset GPDR consent")
            ui.click("Reset")
            ui.await("Anti robot")
            ui.type(ui.secureNum())
            ui.click("Verify")
            ui.await("Reset successful, please reopen the app.")
            ui.until("DATA-UNIXTIME saved") { run.prefs("DATA-UNIXTIME") != "0" }
            ui.runFor(3500)
            run.scenario!!.onActivity { assertTrue(it.isFinishing) }
            // Reopened at once: the loading screen asks to wait, as after Exit.
            run.scenario!!.close()
            run.launch()
            ui.until("the relaunch wait") { ui.texts().any { it.startsWith("You keep launching app too quickly.") } }
        }
    }

    /** Servers: Location FILTER, a server's CONFIRM and Select; the dashboard's share edit (SHARE). */
    @Test
    fun filterConfirmAndShareRunTheirCallbacks() {
        AppRun().use { run ->
            val ui = run.toServersScreen().ui
            ui.click("Menu")
            ui.click("Filter")
            ui.click(ui.textStarting("→ Location"))
            ui.assertTextShown("Location")
            ui.assertTextShown("Japan")
            ui.click("Cancel")
            ui.assertTextNotShown("Japan")
            assertTrue(ui.texts().count { it.contains(".SERVERS.EXAMPLE") && "→" !in it } > 1)

            ui.click("Menu")
            ui.click("Filter")
            ui.click(ui.textStarting("→ Location"))
            ui.click("Japan")
            ui.click("Apply")
            ui.assertTextShown("[U] SE03.SERVERS.EXAMPLE:1194")
            assertEquals(listOf("[U] SE03.SERVERS.EXAMPLE:1194"), ui.texts().filter { it.contains(".SERVERS.EXAMPLE") && "→" !in it })

            // CONFIRM: Cancel closes it; Select runs the selection, which opens the dashboard.
            ui.click("[U] SE03.SERVERS.EXAMPLE:1194")
            ui.assertTextShown("SE03.SERVERS.EXAMPLE")
            ui.textStarting("→ 127.0.0.23")
            ui.click("Cancel")
            ui.assertTextNotShown("SE03.SERVERS.EXAMPLE")
            ui.click("[U] SE03.SERVERS.EXAMPLE:1194")
            ui.click("Select (ads)")
            ui.await("Connect")
            ui.until("SELECT-SERVER saved") { run.prefs("SELECT-SERVER").contains("SE03.SERVERS.EXAMPLE") }
            ui.runFor(1500)

            // SHARE: Save hands the nine values back in their order.
            ui.click("Share mode")
            ui.click("Edit XTLS")
            ui.assertTextShown("XTLS config")
            ui.assertTextShown("SNI:")
            ui.type("cancelled.example.org")
            ui.click("Cancel")
            ui.assertTextNotShown("XTLS config")
            assertEquals("www.microsoft.com", run.prefs("DATA-SHARE-XTLS-SNI"))
            ui.click("Edit XTLS")
            ui.type("sni.example.org")
            ui.click("Save")
            ui.assertTextNotShown("XTLS config")
            assertEquals("sni.example.org", run.prefs("DATA-SHARE-XTLS-SNI"))
            assertTrue(run.prefs("DATA-SHARE-XTLS-UUID").matches(Regex("[0-9a-f-]{36}")))
            assertEquals("", run.prefs("DATA-SHARE-XTLS-PORT"))
        }
    }

    /**
     * MULTI: no screen or view model of the app builds one (none in src/main/java), so the root
     * host is fed through viewMain.triggerDialog, the way every screen's LocalDialogTrigger does.
     */
    @Test
    fun multilineDialogShowsAndPassesItsText() {
        AppRun().use { run ->
            val ui = run.toServersScreen().ui
            var saved: String? = null
            var cancelled = false
            val data = LocalDialogData(
                type = LocalDialogType.MULTI, title = "Bypass list", message = "One per line:", input = "10.0.0.0/8",
                positiveText = "Save", onPositiveClick = { saved = it }, negativeText = "Cancel", onNegativeClick = { cancelled = true },
            )
            run.scenario!!.onActivity { ViewModelProvider(it)[viewMain::class.java].triggerDialog(data) }
            ui.assertTextShown("Bypass list")
            ui.assertTextShown("One per line:")
            ui.type("10.0.0.0/8\n192.168.0.0/16")
            ui.click("Save")
            assertEquals("10.0.0.0/8\n192.168.0.0/16", saved)
            ui.assertTextNotShown("Bypass list")
            run.scenario!!.onActivity { ViewModelProvider(it)[viewMain::class.java].triggerDialog(data.copy(title = "Bypass list 2")) }
            ui.click("Cancel")
            assertTrue(cancelled)
            ui.assertTextNotShown("Bypass list 2")
        }
    }
}
