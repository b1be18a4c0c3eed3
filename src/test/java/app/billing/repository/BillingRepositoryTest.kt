/*
 * Robolectric tests cover the billing repository and the subscription screen. Singletons are
 * dropped before and after each test. Products, purchase completion and the acknowledge response
 * are set through BillingClient, and each test waits on asynchronous results with until, which
 * also runs the main looper.
 */
package app.billing.repository

import io.brinenex.lark.dropAppSingletons
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState.PENDING
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import io.brinenex.lark.R
import io.brinenex.lark.billing.localdb.LocalBillingDb
import io.brinenex.lark.view.subscription.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BillingRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val month = "io.brinenex.lark.subs_month"
    private val year = "io.brinenex.lark.subs_year"

    /**
     * Running before and after each test keeps stored purchases and products from leaking between
     * tests.
     */
    @Before @After
    fun freshStoreAndDb() = dropAppSingletons()

    /**
     * until polls for up to 30 000 ms. Each round runs main-looper tasks due within 20 ms and
     * sleeps 10 ms so background threads can progress; when time runs out, the test fails.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Collects the text of visible TextViews depth-first. A hidden view or subtree contributes
     * nothing, so a hidden title does not satisfy a check.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun subscriptionScreenBuysThroughTheStore() {
        BillingClient.addProduct(month, SUBS, "Premium month", "Identify without pauses", "€1.99")
        val activity: Activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val notActive = app.getString(R.string.premium_membership_title_non_active)
        // The screen is ready once it shows the not-active title together with the month product's
        // title and price.
        until { texts(activity.window.decorView).containsAll(listOf(notActive, "Premium month", "€1.99")) }

        // Tapping the first inventory row should launch the purchase flow for the month SKU; until
        // then the title stays not active.
        activity.findViewById<RecyclerView>(R.id.subs_inventory).getChildAt(0).performClick()
        until { BillingClient.launchedSku == month }
        assertTrue(notActive in texts(activity.window.decorView))

        // Completing the purchase should switch the screen to the active title.
        BillingClient.completePurchase(month)
        until { app.getString(R.string.premium_membership_title_active) in texts(activity.window.decorView) }
    }

    /** The repository, connected, with its billing state observed. */
    private fun connected() = BillingRepository.obtain(app).apply {
        initialize()
        // observeForever keeps the LiveData active so it receives values, and until then waits for
        // the first one.
        premiumLiveData.observeForever {}
        until { premiumLiveData.value != null }
    }

    @Test
    fun onlyPurchasedPremiumIsStoredAcknowledgedAndGivesPremium() {
        val repository = connected()
        assertEquals(false, repository.premiumLiveData.value!!.isPremium())
        // The PENDING month purchase is neither stored nor acknowledged. Only the PURCHASED year
        // purchase is stored as active, its token t2 is acknowledged, and it grants premium.
        repository.onPurchasesUpdated(BillingResult(OK),
            listOf(Purchase("o1", month, "t1", PENDING), Purchase("o2", year, "t2", PURCHASED)))
        until { repository.premiumLiveData.value!!.isPremium() }
        val stored = LocalBillingDb.getInstance(app).purchaseDao().allPurchases()
        assertEquals(listOf("o2" to true), stored.map { it.orderId to it.isActive })
        assertEquals(listOf("t2"), BillingClient.acknowledged)
    }

    @Test
    fun failedAcknowledgeDeactivatesThePurchase() {
        val repository = connected()
        // With acknowledge answering ERROR, the purchase ends up stored but inactive, and no token
        // is recorded as acknowledged.
        BillingClient.acknowledgeResponse = ERROR
        repository.onPurchasesUpdated(BillingResult(OK), listOf(Purchase("o3", year, "t3", PURCHASED)))
        val dao = LocalBillingDb.getInstance(app).purchaseDao()
        until { dao.allPurchases().singleOrNull()?.isActive == false }
        assertEquals(emptyList<String>(), BillingClient.acknowledged)
    }

    @Test
    fun skuDetailsOfTheAppsSkusReachTheLiveDataMarkedAndUpdated() {
        BillingClient.addProduct(month, SUBS, "Month", "One month", "€1.99")
        BillingClient.addProduct(year, SUBS, "Year", "One year", "€9.99")
        // This product is not one of the app's SKUs, so only month and year should reach the
        // LiveData, in that order.
        BillingClient.addProduct("io.brinenex.lark.other", SUBS, "Other", "Not sold by the app", "€5")
        val repository = connected()
        val details = repository.augmentedSkuDetailsLiveData.apply { observeForever {} }
        until { details.value?.size == 2 }
        assertEquals(listOf(month, year), details.value!!.map { it.sku })

        // Completing the year purchase marks its row active. Re-adding it at €8.99 and re-running
        // setup should update the price in place without duplicating or reordering rows.
        BillingClient.completePurchase(year)
        until { details.value!!.single { it.sku == year }.isActive }
        BillingClient.addProduct(year, SUBS, "Year", "One year", "€8.99")
        repository.onBillingSetupFinished(BillingResult(OK))
        until { details.value!!.single { it.sku == year }.price == "€8.99" }
        assertEquals(listOf(month, year), details.value!!.map { it.sku })
    }
}
