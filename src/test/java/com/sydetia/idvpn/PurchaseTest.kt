package com.sydetia.idvpn

import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavControllerViewModel
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.lang.reflect.Modifier
import java.util.IdentityHashMap

/** Job 7 (issue 8): the remove-ads purchase, unpaid here; a purchase arrives only as the test makes it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class PurchaseTest {

    /**
     * The four product rows, in the order the purchase screen lists them.
     */
    private val products = listOf("→ 1 code for 30 days", "→ 1 code for 90 days", "→ 1 code for 180 days", "→ 1 code for 365 days")

    /** Dashboard menu -> Remove ads -> Buy one time code. */
    private fun ComposeProbe.removeAds() {
        click("Menu")
        click("Remove ads")
        assertTextShown("Remove ads")
        click("Buy one time code")
    }

    /** The dashboard's view model, from the navigation back stack's view model stores. */
    private fun dashboardModel(run: AppRun): ScreenDashboardViewModel {
        var found: ScreenDashboardViewModel? = null
        run.scenario!!.onActivity { activity ->
            val store = activity.viewModelStore
            // The activity's store must hold exactly one NavControllerViewModel, or single()
            // throws.
            val nav = store.keys().map { store[it] }.filterIsInstance<NavControllerViewModel>().single()
            // viewModelStores is private, so reflection is the only way to reach the
            // per-destination stores.
            val stores = NavControllerViewModel::class.java.getDeclaredField("viewModelStores").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            found = (stores.get(nav) as Map<String, ViewModelStore>).values
                .flatMap { s -> s.keys().map { s[it] } }.filterIsInstance<ScreenDashboardViewModel>().single()
        }
        return found!!
    }

    /** A listener of the app's ([type]) that its billing client holds, found in the client's fields. */
    private fun <T> heldBy(client: Any, type: Class<T>): T? {
        // Keyed by identity, so an object reached twice or through a cycle is visited once; put
        // returns non-null when it was already seen.
        val seen = IdentityHashMap<Any, Boolean>()
        fun walk(o: Any?, depth: Int): T? {
            if (o == null || depth > 4 || seen.put(o, true) != null) return null
            // Only a class under com.sydetia counts, so a listener implemented by the billing
            // library itself is passed over.
            if (type.isInstance(o) && o.javaClass.name.startsWith("com.sydetia")) return type.cast(o)
            // Arrays and JDK, Android and Kotlin objects are not searched inside, which keeps the
            // walk within the client's own fields.
            if (o.javaClass.isArray || listOf("java.", "jdk.", "android.", "kotlin").any { o.javaClass.name.startsWith(it) }) return null
            var c: Class<*>? = o.javaClass
            // Climbs the superclass chain so that inherited fields are searched too, stopping at
            // java classes.
            while (c != null && !c.name.startsWith("java.")) {
                for (f in c.declaredFields) {
                    // trySetAccessible returns false rather than throwing, so a field that cannot
                    // be opened is skipped.
                    if (Modifier.isStatic(f.modifiers) || f.type.isPrimitive || !f.trySetAccessible()) continue
                    walk(f.get(o), depth + 1)?.let { return it }
                }
                c = c.superclass
            }
            return null
        }
        return walk(client, 0)
    }

    /**
     * Fails the test at once when the client holds no app listener, instead of returning null.
     */
    private fun listenerOf(client: Any) = heldBy(client, PurchasesUpdatedListener::class.java) ?: throw AssertionError("no purchases listener in the billing client")

    /**
     * The state number is passed through unchanged; the tests pair 0 with the PURCHASED request
     * and 4 with the PENDING one.
     */
    private fun purchase(state: Int, sku: String) = Purchase(
        """{"orderId":"GPA.1111-2222-3333-44444","packageName":"com.sydetia.idvpn","productId":"$sku",""" +
            """"purchaseTime":1700000000000,"purchaseState":$state,"purchaseToken":"token-$sku","quantity":1}""",
        "signature"
    )

    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    private fun AppRun.waitRequest(note: String): String {
        // Runs at most 100 rounds of 100 ms of app clock; single() then fails if there is no
        // matching request or more than one.
        repeat(100) { if (api.requests.none { "&note=$note&" in it }) ui.runFor(100) }
        return api.requests.single { "&note=$note&" in it }
    }

    @Test
    fun removeAdsStartsBillingWhichStaysUnpaidAndTheServerRefusesAMadePurchase() {
        AppRun().use { run ->
            val ui = run.openDashboardWith().ui
            ui.removeAds()
            products.forEach { ui.assertTextShown(it) }
            ui.click("→ 1 code for 90 days")
            ui.runFor(3000)

            // Billing started (the client took the app's connection listener); with no store it is
            // not ready, and nothing is paid.
            val client = dashboardModel(run).billingClient
            assertNotNull(client)
            assertNotNull(heldBy(client!!, BillingClientStateListener::class.java))
            // With no store to connect to, the client never becomes ready, so no purchase flow can
            // finish.
            assertEquals(false, client.isReady)
            assertTrue(run.api.requests.none { "note=IAP-" in it })
            assertEquals("", run.prefs("DATA-ORDERID"))
            assertEquals("", run.prefs("DATA-ZEROADS"))

            // A purchase made by the test reaches the server check, which refuses it: nothing is saved.
            listenerOf(client).onPurchasesUpdated(ok, listOf(purchase(0, "zeroads90")))
            val check = run.waitRequest("IAP-PURCHASED")
            // The check carries the order id, product and token of the made-up purchase, and ends
            // with its days and state.
            assertTrue(check, "&orderid=GPA.1111-2222-3333-44444&" in check && "&ordersku=zeroads90&ordertoken=token-zeroads90&" in check &&
                check.endsWith("&orderdays=90&orderstate=PURCHASED"))
            ui.waitFor("Invalid data!")
            ui.runFor(1000)
            assertEquals("", run.prefs("DATA-ORDERID"))
            assertEquals("", run.prefs("DATA-ZEROADS"))
            assertEquals(false, ui.texts().any { it.startsWith("Congratulations") })
        }
    }

    /** With a code held the buyer is warned first; a pending purchase is logged and its notice shown. */
    @Test
    fun aHeldCodeWarnsFirstAndAPendingPurchaseIsLoggedAndNoticed() {
        AppRun().use { run ->
            Utils.savePrefs(run.context, "DATA-ORDERID", "GPA.0000-0000-0000-00000")
            val ui = run.openDashboardWith().ui
            ui.removeAds()
            ui.assertTextShown("GPA.0000-0000-0000-00000")
            ui.click("Continue buy code")
            ui.click("→ 1 code for 365 days")
            ui.runFor(1000)

            // A pending purchase for the 365-day product; the held order id must still be kept
            // afterwards.
            listenerOf(dashboardModel(run).billingClient!!).onPurchasesUpdated(ok, listOf(purchase(4, "zeroads365")))
            val log = run.waitRequest("IAP-PENDING")
            assertTrue(log, "&ordersku=zeroads365&" in log && log.endsWith("&orderdays=365&orderstate=PENDING"))
            ui.waitFor("Payment Pending")
            assertTrue(ui.texts().any { it.startsWith("This transaction is currently pending") })
            ui.click("Understood")
            ui.assertTextNotShown("Payment Pending")
            assertEquals("GPA.0000-0000-0000-00000", run.prefs("DATA-ORDERID"))
            assertEquals("", run.prefs("DATA-ZEROADS"))
        }
    }
}
