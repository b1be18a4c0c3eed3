/*
 * Connects the app to the Play Store through the Billing Library and mirrors purchases, SKU
 * details and a premium flag into a local database that callers observe through LiveData. Callers
 * get the single instance from obtain, call initialize before anything else, and call
 * endConnection when finished. When setup succeeds, the repository queries purchases and SKU
 * details. Each purchase batch goes through processPurchases, which stores purchased items,
 * acknowledges the non-consumables and then recomputes the premium state from the stored premium
 * purchases. Database work runs in new IO coroutines, and the Billing Library callbacks start a
 * reconnection whenever the service reports that it is disconnected.
 */
package app.billing.repository

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import io.brinenex.lark.billing.billingrepo.localdb.AugmentedSkuDetails
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import io.brinenex.lark.billing.localdb.LocalBillingDb
import io.brinenex.lark.billing.billingrepo.localdb.LocalPurchase
import java.util.Date
import kotlinx.coroutines.*

class BillingRepository private constructor(private val application: Application) :
        PurchasesUpdatedListener,
        BillingClientStateListener
{
    /**
     * Entry point for the Billing Library and dispatches of events to the Billing Library.
     */
    private lateinit var playStoreBillingClient: BillingClient

    /**
     * Local database caching purchases, SKU details and the billing state.
     */
    private lateinit var localCacheBillingClient: LocalBillingDb

    /**
     * LiveData to be used by users of this class for all available SKUs.
     */
    val augmentedSkuDetailsLiveData: LiveData<List<AugmentedSkuDetails>> by lazy {
        // Reading this property before initialize opens the database here, so callers may observe
        // before or after initialize; initialize later assigns the result of getInstance again.
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        // Because the property is lazy, the DAO is asked only once, and every later reader gets
        // the same LiveData object.
        localCacheBillingClient.augmentedSkuDetailsDao().observeAll()
    }

    /**
     * LiveData to be used by users of this class to know whether a premium SKU is owned.
     */
    val premiumLiveData: LiveData<BillingState> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        // Carries the BillingState rows written by disburseNonConsumableEntitlements, which is
        // true when at least one stored purchase matches a premium SKU.
        localCacheBillingClient.billingStateDao().observeState()
    }

    companion object Factory {
        @Volatile
        private var instance: BillingRepository? = null
        fun obtain(application: Application): BillingRepository {
            // This is double-checked locking: the unsynchronized read returns an existing instance
            // cheaply, and the second read inside synchronized stops two threads that both saw
            // null from each building a repository; @Volatile makes the assignment visible to the
            // first read on other threads.
            return instance ?: synchronized(this) {
                instance
                    ?: BillingRepository(application).also { instance = it }
            }
        }
    }

    private object SkuIds {
        /**
         * inAppSkus and consumableSkus are empty, so the INAPP SKU query asks for no SKUs and
         * processPurchases never classes a purchase as consumable.
         */
        val inAppSkus = listOf<String>()
        val consumableSkus = listOf<String>()
        val subscriptionSkus = listOf(
            "io.brinenex.lark.subs_month"
            , "io.brinenex.lark.subs_year"
        )
        /**
         * premiumSkus is the same list as subscriptionSkus, so owning either subscription counts
         * as premium, and launchBillingFlow treats each one as a replacement for the other.
         */
        val premiumSkus = subscriptionSkus
    }

    /**
     * Checks whether the Play Store supports subscriptions; reconnects if the service is
     * disconnected.
     */
    private fun isSubscriptionSupported(): Boolean {
        val billingResult = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)

        return when (billingResult.responseCode) {
            // A disconnected service returns false at once and starts a reconnection without
            // waiting for it, so a caller such as queryPurchasesAsync skips subscriptions on that
            // call.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectIfNeeded()
                false
            }
            BillingClient.BillingResponseCode.OK -> true
            else -> {
                Log.w("Lark.BillingRepository", "isSubscriptionSupported() error: ${billingResult.debugMessage}")
                false
            }
        }
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // will handle server verification, consumables, and updating the local cache
                purchases?.apply { processPurchases(toSet()) }
            }
            // The full set of owned purchases is queried again and passed back through
            // processPurchases.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                queryPurchasesAsync()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectIfNeeded()
            else -> {
                Log.i("Lark.BillingRepository", billingResult.debugMessage)
            }
        }
    }

    /**
     * Called by the Billing Library when the connection to the PlayStore client has disconnected.
     */
    override fun onBillingServiceDisconnected() {
        // Reconnecting here keeps the client retrying whenever the service drops; a successful
        // reconnection triggers onBillingSetupFinished, which runs the queries again.
        connectIfNeeded()
    }

    /**
     * Called by the Billing Library at the completion of [createBillingClient].
     * If the response is OK, then we can safely query purchases and SKU details.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Purchases are queried before SKU details. Both queries need a connected client,
                // which is why they run only after setup reports OK.
                queryPurchasesAsync()
                querySkuDetailsAsync(
                    BillingClient.SkuType.INAPP,
                    SkuIds.inAppSkus
                )
                querySkuDetailsAsync(
                    BillingClient.SkuType.SUBS,
                    SkuIds.subscriptionSkus
                )
            }
            else -> billingResult.debugMessage
        }
    }

    /**
     * Starts a connection if the client is not ready; returns whether a connection was started.
     */
    private fun connectIfNeeded(): Boolean {
        // The isReady check stops a second connection from starting while the client is already
        // ready; the return value reports whether a connection was started.
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Initialize DB and Billing Client.
     */
    fun initialize() {
        // createBillingClient must run before any method that touches playStoreBillingClient,
        // because that property is lateinit and reading it earlier throws
        // UninitializedPropertyAccessException.
        createBillingClient()
        localCacheBillingClient = LocalBillingDb.getInstance(application)
    }

    /**
     * Builds the Play Store billing client and connects it.
     */
    private fun createBillingClient() {
        // enablePendingPurchases lets pending purchases reach onPurchasesUpdated, but
        // processPurchases keeps only PURCHASED ones, so pending purchases are not stored by that
        // call.
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        connectIfNeeded()
    }

    /**
     * Ends the connection to the Play Store.
     */
    fun endConnection() {
        playStoreBillingClient.endConnection()
    }

    /**
     * Launches a billing flow for the given SKU.
     */
    fun launchBillingFlow(
        activity: Activity,
        augmentedSkuDetails: AugmentedSkuDetails
    ) {
        // Rebuilds a SkuDetails from the JSON cached in the database, so the flow can start from
        // the same data that callers observe.
        launchBillingFlow(activity, SkuDetails(augmentedSkuDetails.originalJson))
    }

    private fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        // The DAO read must stay off the main thread, so it runs in an IO coroutine, and the
        // billing flow is launched from that same coroutine.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val subscriptionSkusList = SkuIds.premiumSkus
            val oldPurchasesList = if (!subscriptionSkusList.contains(skuDetails.sku)) {
                emptyList()
            } else {
                localCacheBillingClient.purchaseDao().purchasesForSkus(SkuIds.premiumSkus)
            }
            // For a premium SKU, the first stored premium purchase becomes the old SKU, so buying
            // one premium SKU while a purchase of the other is stored is set up as a replacement.
            // For any other SKU, or when no premium purchase is stored, oldPurchase is null and
            // both setOldSku arguments are null.
            val oldPurchase = if (
                subscriptionSkusList.contains(skuDetails.sku) &&
                oldPurchasesList.isNotEmpty()
            ) {
                oldPurchasesList[0]
            } else null

            oldPurchase?.apply {
                logPurchase(this, "oldPurchase")
            }

            val billingParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .setOldSku(oldPurchase?.sku, oldPurchase?.purchaseToken)
                .build()

            val billingResult = playStoreBillingClient.launchBillingFlow(activity, billingParams)
            // Only failures are logged here; the result of a flow that starts successfully arrives
            // later through onPurchasesUpdated.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e("Lark.BillingRepository", "billingFlowResult: ${billingResult.debugMessage}")
            }
        }
    }

    private fun logPurchase(purchase: LocalPurchase, tag: String) {
        purchase.apply {
            val s =
                "$tag:\n" +
                "orderID: $orderId\n" +
                "sku: $sku\n" +
                "purchaseToken: $purchaseToken\n" +
                "purchaseTime: ${Date(purchaseTime)}\n" +
                "isActive: $isActive\n"
        }
    }

    /**
     * Queries Google Play Billing for existing in-app purchases and subscriptions and processes
     * them with [processPurchases].
     */
    fun queryPurchasesAsync() {
        // A HashSet gathers both result lists so that a single processPurchases call handles INAPP
        // and SUBS purchases together.
        val newBatch = HashSet<Purchase>()

        val inAppResult = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        // When purchasesList is null, that purchase type adds nothing to the batch.
        inAppResult.purchasesList?.apply { newBatch.addAll(this) }

        // Subscriptions are queried only when the feature check returns OK, so a disconnected
        // client yields only INAPP purchases on this call.
        if (isSubscriptionSupported()) {
            val subResult = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            subResult.purchasesList?.apply { newBatch.addAll(this) }
        }

        processPurchases(newBatch)
    }

    /**
     * Stores the purchased items in the local database and hands them on as consumables or
     * non-consumables.
     */
    private fun processPurchases(newBatch: Set<Purchase>) =
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                val validPurchases = HashSet<Purchase>(newBatch.size)
                // Only PURCHASED entries are kept; a purchase in any other state is dropped
                // without being stored.
                newBatch.forEach { purchase ->
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            validPurchases.add(purchase)
                        }
                    }
                }

                // Because consumableSkus is empty, the partition puts every purchase into
                // nonConsumables.
                val (consumables, nonConsumables) = validPurchases.partition {
                    SkuIds.consumableSkus.contains(it.sku)
                }

                // Purchases are stored before acknowledgement, so the later activate and
                // deactivate calls by orderId have a stored row to act on.
                localCacheBillingClient.purchaseDao().insertPurchases(*validPurchases.toTypedArray())

                val storedPurchases = localCacheBillingClient.purchaseDao().allPurchases()

                // Both handlers are called for every batch, even when one of the lists is empty.
                handleConsumablePurchasesAsync(consumables)
                acknowledgeNonConsumablePurchasesAsync(nonConsumables)
            }

    /**
     * Receives the consumable purchases; nothing is consumed here.
     */
    private fun handleConsumablePurchasesAsync(
            consumables: List<Purchase>
    ) {
        val s = "handleConsumablePurchasesAsync called for $consumables"
    }

    /**
     * Acknowledges each non-consumable purchase and updates its active state in the local database.
     */
    private fun acknowledgeNonConsumablePurchasesAsync(
            nonConsumables: List<Purchase>
    ) {
        val acknowledged = mutableListOf<Purchase>()
        nonConsumables.forEach { purchase ->
            val params = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // This listener runs when Play answers. On OK, the purchase is added to acknowledged
            // and activated in the database; on any other code, it is deactivated. Each database
            // write gets its own IO coroutine because the callback does not run inside one.
            val ackPurchaseResult =
                AcknowledgePurchaseResponseListener { billingResult ->
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                            localCacheBillingClient.purchaseDao().deactivate(purchase
                                .orderId
                            )
                        }
                    } else {
                        acknowledged.add(purchase)
                        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                            localCacheBillingClient.purchaseDao().activate(
                                purchase
                                    .orderId
                            )
                        }
                    }
                }

            // acknowledgePurchase returns at once, and the listener above runs later.
            playStoreBillingClient.acknowledgePurchase(params, ackPurchaseResult)
        }

        val activeNonConsumablePurchases = localCacheBillingClient.purchaseDao().activePurchases()
        // disburseNonConsumableEntitlements reads the premium purchases from the database itself
        // rather than from the list it receives.
        disburseNonConsumableEntitlements(acknowledged)
    }

    /**
     * Updates the billing state and the active SKUs from the premium purchases in the local
     * database.
     */
    private fun disburseNonConsumableEntitlements(
            acknowledgedPurchases: List<Purchase>
    ) =
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // The flag depends only on whether any stored purchase matches a premium SKU: one
                // match gives BillingState(true) and no match gives BillingState(false). More than
                // one match still gives true and is only logged.
                val activeSubscriptionsPremium = localCacheBillingClient.purchaseDao().purchasesForSkus(
                    SkuIds.premiumSkus
                )

                if (activeSubscriptionsPremium.isNotEmpty()) {
                    localCacheBillingClient.billingStateDao().insert(BillingState(true))
                    if (activeSubscriptionsPremium.size > 1) {
                        Log.w(
                            "Lark.BillingRepository",
                            "disburseNonConsumableEntitlement " +
                                    "activeSubscriptionsPremium.size: " +
                                    activeSubscriptionsPremium.size
                        )
                    }
                } else {
                    localCacheBillingClient.billingStateDao().insert(BillingState(false))
                }

                val purchaseSkus: MutableList<String> = mutableListOf()
                // refreshActive receives the SKU of every matching purchase, so a SKU with two
                // stored purchases appears twice in the list.
                activeSubscriptionsPremium.forEach { purchaseSkus.add(it.sku) }
                localCacheBillingClient.augmentedSkuDetailsDao().refreshActive(purchaseSkus)
            }

    /**
     * Queries the SKU details of the given type and stores them in the local database.
     */
    private fun querySkuDetailsAsync(
        skuType: String,
        skuList: List<String>
    ) {
        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(skuList)
            .setType(skuType)
            .build()

        // The network query and the querySkus DAO call run independently, so upserts from the
        // listener may land before or after querySkus.
        playStoreBillingClient.querySkuDetailsAsync(params, SkuDetailsListener())

        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            localCacheBillingClient.augmentedSkuDetailsDao().querySkus(skuType, skuList)
        }
    }

    /**
     * Called by the Billing Library when SkuDetails are retrieved.
     */
    private inner class SkuDetailsListener: SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(
            billingResult: BillingResult,
            skuDetailsList: List<SkuDetails>?
        ) {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // An OK result with a null or empty list writes nothing. Each SKU is upserted
                    // in its own IO coroutine, so the writes may finish in any order.
                    if (!skuDetailsList.isNullOrEmpty()) {
                        skuDetailsList.forEach {
                            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                                localCacheBillingClient.augmentedSkuDetailsDao().upsert(it)
                            }
                        }
                    }
                }
                else -> {
                    Log.e("Lark.BillingRepository", "querySkuDetailsAsync: ${billingResult.debugMessage}")
                }
            }
        }
    }
}
