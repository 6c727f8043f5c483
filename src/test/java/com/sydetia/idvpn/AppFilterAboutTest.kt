/*
 * Robolectric tests that drive the app filter, About and back/exit flows through the UI and check
 * what is shown, what is saved in preferences and which intents are started. Each test opens an
 * AppRun with use, so the run is closed at the end. Preferences may be seeded before toDashboard,
 * after which the test opens a screen from the menu. Private helpers on AppRun and ComposeProbe
 * fix the package list, read the saved checked set and find controls by row, so a switch can be
 * addressed by its package id.
 */
package com.sydetia.idvpn

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 11 (App filter), 12 (About) and 14 (back and exit), driven from ActivityMain. The installed
 * apps: "Alpha", "Blocked" (com.example.blocked.one, blacklisted by the API reply's blappfilter)
 * and the custom id com.example.custom.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp") // tall: the shuffled servers list is composed whole
class AppFilterAboutTest {

    /**
     * With two installed packages and one custom id, the filter lists three entries, 0/3 when none
     * is checked. The run is returned so the call chains into toDashboard.
     */
    private fun AppRun.installApps(): AppRun {
        for ((pkg, label) in listOf("com.example.alpha" to "Alpha", "com.example.blocked.one" to "Blocked")) {
            // nonLocalizedLabel gives each package the label the list shows, so no string resource
            // is needed.
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        // Custom ids are stored as one "•"-joined string; an add appends to it.
        Utils.savePrefs(context, "DATA-CTAPPFILTER", "com.example.custom")
        return this
    }

    /**
     * Empty pieces are dropped, so an empty pref gives an empty set, and comparing sets ignores
     * the saved order.
     */
    private fun AppRun.checked() = prefs("DATA-DFAPPFILTER").split("•").filter { it.isNotEmpty() }.toSet()

    /** The top bar's bare icons: add, then the menu. */
    private fun ComposeProbe.topIcons() = rowControls(texts().first { it.endsWith(" Apps") })

    /**
     * The switch is the last control in the package's row; the remove control of a custom id is
     * the first.
     */
    private fun ComposeProbe.switchOf(pkg: String) = rowControls(pkg).last()

    /**
     * The last top icon opens the menu, and 500 ms lets the chosen entry act and the menu close.
     */
    private fun ComposeProbe.menu(item: String) {
        tap(topIcons().last())
        click(item)
        runFor(500)
    }

    /**
     * True only when both texts are shown and a comes first: a missing a gives -1, which is
     * outside the range, and a missing b gives the empty range 0 until -1.
     */
    private fun ComposeProbe.before(a: String, b: String) = texts().let { it.indexOf(a) in 0 until it.indexOf(b) }

    /**
     * Pops the next started activity intent; calling it until null drains older ones, so the next
     * call sees only the intent under test.
     */
    private fun nextStarted(run: AppRun): Intent? = shadowOf(run.context as Application).nextStartedActivity

    /**
     * Walks a fresh filter through toggle, select all, search, add and remove. The count on screen
     * changes at once, but the pref is written later, so saved state is checked with until.
     */
    @Test
    fun appFilterListsTogglesSelectsSearchesAddsAndRemoves() {
        AppRun().use { run ->
            val ui = run.installApps().toDashboard().ui
            run.openFromMenu("App filter")
            ui.await("0/3 Apps")
            listOf("Alpha", "Blocked", ".Custom", "com.example.custom").forEach(ui::assertTextShown)

            ui.tap(ui.switchOf("com.example.alpha"))
            ui.assertTextShown("1/3 Apps")
            ui.until("alpha saved") { run.checked() == setOf("com.example.alpha") }

            // Select all checks every app except the blacklisted one: 2 of 3, with its switch left
            // Off.
            ui.menu("Select all")
            ui.assertTextShown("2/3 Apps")
            assertEquals(ToggleableState.Off, ui.switchOf("com.example.blocked.one").toggle)
            ui.until("all but the blacklisted saved") { run.checked() == setOf("com.example.alpha", "com.example.custom") }

            // Tapping the count opens the search; "alph" matches only Alpha, so the count is taken
            // over the filtered list, 1/1.
            ui.click("2/3 Apps")
            ui.typeWhenFocused("alph")
            ui.assertTextShown("1/1 Apps")
            ui.assertTextNotShown("Blocked")
            // Enter on a hardware keyboard keeps the search and the filtered list on screen.
            ui.roots().last().view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            ui.runFor(500)
            ui.assertTextShown("1/1 Apps")
            // Clearing the query brings back the whole list and its 2/3 count.
            ui.type("")
            ui.assertTextShown("2/3 Apps")

            // The first top icon adds an id; the new id is appended after the existing custom one
            // and shown already checked.
            ui.tap(ui.topIcons().first())
            ui.assertTextShown("Add app package name ID")
            ui.type("com.example.one")
            ui.click("Add now")
            ui.await("com.example.one")
            assertEquals(ToggleableState.On, ui.switchOf("com.example.one").toggle)
            assertEquals("com.example.custom•com.example.one", run.prefs("DATA-CTAPPFILTER"))
            ui.until("the added id saved checked") { "com.example.one" in run.checked() }

            // Removing a custom id goes through the anti-robot check, and passing it drops the id
            // from both the custom list and the checked set.
            ui.tap(ui.rowControls("com.example.one").first())
            ui.await("Anti robot")
            ui.type(ui.secureNum())
            ui.click("Verify")
            ui.waitGone("com.example.one")
            assertEquals("com.example.custom", run.prefs("DATA-CTAPPFILTER"))
            ui.until("the removed id dropped") { run.checked() == setOf("com.example.alpha", "com.example.custom") }
        }
    }

    @Test
    fun appFilterSortsUnselectsClearsCustomAndKeepsTheBlacklistedOff() {
        AppRun().use { run ->
            Utils.savePrefs(run.context, "DATA-DFAPPFILTER", "com.example.alpha")
            val ui = run.installApps().toDashboard().ui
            run.openFromMenu("App filter")
            ui.await("1/3 Apps")
            // Loaded checked first, then by name (".Custom" would sort before "Alpha").
            assertTrue(ui.before("com.example.alpha", "com.example.custom"))
            // The blacklisted app's switch carries Disabled semantics, so it cannot be turned on.
            assertTrue(ui.switchOf("com.example.blocked.one").config.contains(SemanticsProperties.Disabled))

            // The name sort takes every app; the id sort keeps the checked ones on top.
            ui.menu("Sort name Z~A")
            assertTrue(ui.before("com.example.blocked.one", "com.example.alpha"))
            assertTrue(ui.before("com.example.alpha", "com.example.custom"))
            // Reverse id order alone would give custom, blocked.one, alpha; alpha coming first
            // shows the checked rows are kept on top.
            ui.menu("Sort id Z~A")
            assertTrue(ui.before("com.example.alpha", "com.example.custom"))
            assertTrue(ui.before("com.example.custom", "com.example.blocked.one"))

            ui.menu("Unselect all")
            ui.assertTextShown("0/3 Apps")
            ui.until("none saved") { run.checked().isEmpty() }

            // An id already listed is not added again; the other button opens the store.
            ui.tap(ui.topIcons().first())
            ui.type("com.example.alpha")
            ui.click("Add now")
            // The half second gives a wrongly added row time to appear before the unchanged 0/3 is
            // checked.
            ui.runFor(500)
            ui.assertTextShown("0/3 Apps")
            ui.tap(ui.topIcons().first())
            while (nextStarted(run) != null) Unit
            ui.click("Open Google Play Store?")
            assertEquals("https://play.google.com/store/apps/", nextStarted(run)?.dataString)

            // Clear custom is behind the confirm and the anti-robot check: Cancel keeps the list.
            ui.menu("Clear data")
            ui.click("Agree")
            ui.await("Anti robot")
            ui.click("Cancel")
            ui.runFor(500)
            ui.assertTextShown("com.example.custom")
            ui.menu("Clear data")
            ui.click("Agree")
            ui.await("Anti robot")
            ui.type(ui.secureNum())
            ui.click("Verify")
            ui.waitGone("com.example.custom")
            // After the clear only the two installed apps remain, none checked: 0/2.
            ui.assertTextShown("0/2 Apps")
            assertEquals("", run.prefs("DATA-CTAPPFILTER"))
        }
    }

    /**
     * Covers the About console with no order saved: redeem with an empty code and then a
     * valid-looking one, revoke with nothing to revoke, and the Private DNS notice.
     */
    @Test
    fun aboutRedeemRevokeAndPrivateDns() {
        AppRun().use { run ->
            val ui = run.toDashboard().ui
            run.openFromMenu("About")
            ui.assertTextShown("Current version: 1.0.62 Stable")

            ui.click("Console")
            ui.click("→ Redeem code (GPA...)")
            ui.assertTextShown("Redeem")
            // Next with an empty code shows "Invalid data!" and never reaches the anti-robot step.
            ui.click("Next")
            ui.assertTextShown("Invalid data!")
            ui.assertTextNotShown("Anti robot")

            ui.click("Console")
            ui.click("→ Redeem code (GPA...)")
            ui.type("GPA.1111-2222-3333-44444")
            ui.click("Next")
            ui.assertTextShown("Anti robot")
            ui.type(ui.secureNum())
            ui.click("Redeem now")
            ui.await("Invalid data!")
            // The code travels in the request's note field; after the "Invalid data!" reply both
            // DATA-ORDERID and DATA-ZEROADS stay empty.
            assertTrue(run.api.requests.any { "note=REDEEMCODE-GPA.1111-2222-3333-44444" in it })
            assertEquals("", run.prefs("DATA-ORDERID"))
            assertEquals("", run.prefs("DATA-ZEROADS"))

            ui.click("Console")
            ui.click("→ Revoke code")
            ui.assertTextShown("You don't have the code to revoke!")

            ui.click("Console")
            ui.click("→ Set Private DNS")
            ui.assertTextShown("Private DNS")
            ui.textStarting("Your connections to our API servers are secured using DoH")
            ui.click("Understood")
            ui.assertTextNotShown("Private DNS")
        }
    }

    @Test
    fun aboutWithAnOrderHeldRefusesRedeemAndRevokesOnlyWithTheRightNumber() {
        AppRun().use { run ->
            Utils.savePrefs(run.context, "DATA-ORDERID", "GPA.9999")
            val ui = run.toDashboard().ui
            run.openFromMenu("About")
            ui.assertTextShown("GPA.9999")

            ui.click("Console")
            ui.click("→ Redeem code (GPA...)")
            ui.assertTextShown("You need to revoke the code first!")

            // Revoke: confirm titled with the order, then the number; a wrong one sends nothing.
            for (right in listOf(false, true)) {
                ui.click("Console")
                ui.click("→ Revoke code")
                ui.click("Next")
                ui.await("Anti robot")
                ui.type(if (right) ui.secureNum() else wrongNum(ui.secureNum()))
                ui.click("Revoke now")
                if (right) ui.await("Invalid data!") else ui.assertTextShown("Invalid data!")
                assertEquals(right, run.api.requests.any { "REVOKECODE" in it })
            }
            assertTrue(run.api.requests.any { "note=REVOKECODE-GPA.9999" in it })
            // After the "Invalid data!" reply to the revoke, the order id is still saved.
            assertEquals("GPA.9999", run.prefs("DATA-ORDERID"))

            // Store link, terms, licences and notification settings open their pages.
            while (nextStarted(run) != null) Unit
            ui.click("Google Play Store")
            assertEquals("https://play.google.com/store/apps/details?id=com.sydetia.idvpn", nextStarted(run)?.dataString)
            ui.click("Terms and Policies")
            assertTrue(nextStarted(run)!!.dataString!!.endsWith("/zlegal.php"))
            ui.click("Third Party Licenses")
            assertTrue(nextStarted(run)!!.dataString!!.endsWith("/oss_licenses.html"))
            ui.click("Console")
            ui.click("→ Show notifications")
            // Notification settings open through the system action with the app's package as an
            // extra, not through a URL.
            val settings = nextStarted(run)!!
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
            assertEquals("com.sydetia.idvpn", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }

    /** Job 14: App filter's own "Dashboard" entry pops back to the dashboard; Back on the servers list
     *  sends the app to the background (the dashboard's Back and Exit: DashboardTest). */
    @Test
    fun backAndExitActAsTheirCommentsSay() {
        AppRun().use { run ->
            val ui = run.toDashboard().ui
            run.openFromMenu("App filter")
            // "Dashboard" from the filter's own menu leads back; 1.5 s lets the navigation settle
            // before the status line is checked.
            ui.menu("Dashboard")
            ui.runFor(1500)
            ui.assertTextShown("Status: Disconnected")

            run.openFromMenu("Servers")
            ui.waitFor("6↓")
            // Back is dispatched on the activity through onActivity. The test passes when the task
            // was moved to the back while the activity is not finishing.
            run.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            ui.runFor(1500)
            run.scenario!!.onActivity { assertTrue(shadowOf(it).isTaskMovedToBack); assertFalse(it.isFinishing) }
        }
    }
}
